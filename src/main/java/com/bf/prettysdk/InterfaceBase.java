/*
 * Common plugin contract: accepts developer settings as string pairs, toggles debug mode, reports
 * SDK and plugin versions.
 */
package com.bf.prettysdk;

import java.util.Hashtable;

public interface InterfaceBase {

	public abstract void configDeveloperInfo(Hashtable<String, String> cpInfo);

	public abstract void setDebugMode(boolean debug);

	public abstract String getSDKVersion();

	public abstract String getPluginVersion();
}
