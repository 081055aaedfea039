package com.galtenor.open;

import java.lang.reflect.Method;

public final class GlobalSettings {
	/** The system property that turns the micro-client off when it is "0". */
	static final String PROP_USE_LEBIAN = "debug.galtenor.lebian";

	public static boolean USE_LEBIAN = true;

	/**
	 * Re-reads whether the micro-client mode is on. It runs before the application has a context,
	 * so the switch is a system property (adb shell setprop debug.galtenor.lebian 0).
	 */
	public static void refreshState() {
		// An unset property reads as "", so the mode stays on unless the property is exactly "0";
		// a failed lookup also leaves it on.
		String value = "";
		try {
			Method get = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
			value = (String) get.invoke(null, PROP_USE_LEBIAN);
		} catch (Exception e) {
			e.printStackTrace();
		}
		USE_LEBIAN = !"0".equals(value);
	}
}
