package com.galtenor.open;

/**
 * A component's .cfg record under game_res/3rd/config.
 */
public class ComponentInfo {
	/**
	 * Any field may be null when the Intent or .cfg leaves it out.
	 */
	public String gid;
	public String libName;
	public String version;
	public String level;
	public String title;
	/** the component's jar; when the .cfg leaves it out, the jar of the same name beside config/ */
	public String filePath;
}
