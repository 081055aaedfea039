package com.galtenor.open;

/**
 * One game component: an entry of the update service's answer, or a component loaded from its .cfg.
 */
public class GameInfo {
	public String id;
	public String version;
	public String level;
	/**
	 * Defaults to "0"; queryUpdate treats only "1" as forced.
	 */
	public String forceFlag = "0";
	public String savePath;
	public String libName;
	public String title;
	/** where the whole jar is, and its md5 */
	public String url;
	public String md5;
	/** where a patch from the jar with md5 oldMd5 is, and the patch's own md5 */
	public String patchUrl;
	public String patchMd5;
	public String oldMd5;
}
