package com.galtenor.open;

import android.os.Build;

public final class DeviceAbi {

	/**
	 * @return whether the device's preferred ABI is the x86 family rather than ARM
	 */
	public static boolean isAltAbi() {
		// CPU_ABI is the fallback when SUPPORTED_ABIS is empty; a null ABI counts as ARM.
		String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
		return abi != null && abi.startsWith("x86");
	}
}
