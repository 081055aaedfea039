/*
 * Collects a snapshot of the device's hardware, OS, display, storage, memory, network, telephony
 * and APN facts into public fields. Both the constructor and update() run init(), which fills the
 * fields from Build constants, display metrics, /proc and /sys files, system services and the
 * telephony content provider, and then check(), which turns null strings into fallbacks. Telephony
 * values are read only with READ_PHONE_STATE, cell data only with a location permission, and Wi-Fi
 * scan data only with ACCESS_WIFI_STATE. Most static helpers catch their own exceptions and return
 * "", 0, 1 or null, so a failing source usually leaves just its own field at a default.
 */
package com.renvanex.bfts.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
    public String deviceName; //	VARCHAR2	设备名称
	public int sdkVersion; //		设备的SDK版本
	public String manufactory; // VARCHAR2	设备的出产商
	public String model; // 	VARCHAR2	设备的型号
	public int densityDpi; //  屏幕的DPI
	/**
	 * Physical size in inches, found by dividing pixels by the dots per inch on that axis (see
	 * init).
	 */
	public float screenDmWidth; //  屏幕的英寸
	public float screenDmHeight; //  屏幕的英寸
	public String metricsInfo; // 屏幕宽*高*密度
	public String ipAddr; //设备IP地址  
	public String hostName; //  VARCHAR2	主机名称
	public String mac; //  VARCHAR2	设备的MAC地址
	public String advertis; // 广告号
	public String osVer; //  VARCHAR2	终端设备操作系统名称
	public String osVerInt; //  INT	终端设备操作系统的数字版本号
	public boolean isJailBroken; //  BOOL	系统是否被破解
	public String romInfo; // rom信息
	public String baseBand; // 基带
	public String cpuImplementor; //  VARCHAR2	CPU厂商
	/**
	 * Counted from the cpu0..cpu9 entries under /sys/devices/system/cpu; 1 when that listing
	 * fails.
	 */
	public int cpuCoresNum; //  INT	CPU核心数，最小0
	public float cpuMaxFreq; // FLOAT	CPU最大频率,最小0
	public String cpuName; // cpu的名字型号
	public String cpuDescription; //  VARCHAR2	CPU类型描述
	public String gpuVendor; //  厂商，gl_vendor
	public String gpuRenderer; //  显卡信息gl_render描述
	/**
	 * Both memory values are in kilobytes: total comes from /proc/meminfo, available from
	 * ActivityManager.
	 */
	public int memoryAvail; // INT	可用物理内存，最小0
	public int memoryTotal; // INT	总共物理内存，最小0
	/**
	 * Storage sizes here and below are in kilobytes, derived from StatFs block counts.
	 */
	public int sdCardAvailSize; // INT	未用外存大小，最小0
	public int sdCardTotalSize; // INT	外存总大小，最小0
	public int mobileAvailSize; // INT	未用内存大小，最小0
	public int mobileTotalSize; // INT	内存总大小，最小0
	public String cpuABI; // CPU ABI
	public String country; // 国家
	/**
	 * Whole hours east of UTC, ignoring daylight saving; half-hour zones are truncated.
	 */
	public int timezone; //  时区
	public String language; //  VARCHAR2	系统所选语言
	public String carrier; // VARCHAR2	运营商，独立API
	public String simOperator; //  VARCHAR2	SIM 卡运营商，android手机独有
	public String networkOperator; //  VARCHAR2	网络运营商，android手机独有
	public String mobileNetType; //  VARCHAR2	蜂窝网络类型如CDMA等，独立API
	public String netType; // VARCHAR2	网络类型 如GPRS、LTE
	public int netChannel; // INT	网络信道，wifi为0，其他为1
	/**
	 * Holds the connected access point and nearby scan results in the "bssid/level;" form built by
	 * getWifiAPMacAddress.
	 */
	public String wifiBSSID; //  VARCHAR2	Wi-Fi mac 地址
	public int batteryCapacity; //  设备电池容量
	public String simId; // VARCHAR2	SIM卡串号
	public String upid; // UPID
	public String androidId; // androidID
	public boolean apnProxy; // 是否使用代理
	public String apnName; // apn的名字
	public String apnMcc; // apn的mcc
	public String apnMnc; // apn的mnc
	public String imsi;
	public String imei;
	public String mid;

	public String phoneNumber;
	public String reserved;

	/**
	 * Set only by setStationInfo; both stay 0 when no location permission is held or the cell type
	 * is neither GSM nor CDMA.
	 */
	public int cellID;
	public int lac;

	/**
	 * 1 when isEmulator's heuristic matched, otherwise 0.
	 */
	public int isEmulator;
	
	public long kernBootTime; //系统上次启动时间

	/**
	 * init must run before check, because check only replaces what init left null.
	 */
	public DeviceInfo(Context context) {
		init(context);
		check();
	}

	/**
	 * deviceName, hostName, advertis and upid are never assigned here, so after check they are
	 * empty strings.
	 */
	void init(Context context) {
		netType = getNetworkType(context);
		ipAddr = getIpAddress();
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		manufactory = android.os.Build.MANUFACTURER;
		model = android.os.Build.MODEL;
		osVer = "Android+" + android.os.Build.VERSION.RELEASE;
		osVerInt = String.valueOf(android.os.Build.VERSION.SDK_INT);
		romInfo = android.os.Build.DISPLAY;
		baseBand = getBaseBand();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		densityDpi = dm.densityDpi;
		// For example, 1080 px wide at an xdpi of 420 gives about 2.57 inches.
		screenDmWidth = dm.widthPixels / dm.xdpi;
		screenDmHeight = dm.heightPixels / dm.ydpi;
		// Gives text such as "2.5714286*5.142857*2.625", where the last value is the density scale
		// factor.
		metricsInfo = screenDmWidth + "*" + screenDmHeight + "*"+dm.density;
		
		
		String[] cpuInfo = getCpuInfo();
		// Index 0 holds the "Processor" match and index 1 the hex digits after "0x" on the "CPU
		// variant" line; either is null when no line matched.
		cpuDescription = cpuInfo[0];
		cpuImplementor = cpuInfo[1];

		cpuCoresNum = getNumCores();
		cpuMaxFreq = getMaxCpuFreq();
		cpuName = getCpuName();

		gpuVendor = "vendor";
		gpuRenderer = "Renderder";

		cpuABI = Build.CPU_ABI;
		country = java.util.Locale.getDefault().getCountry();
		language = java.util.Locale.getDefault().getLanguage();
		// The raw offset is in milliseconds, so 19800000 (UTC+5:30) divides down to 5 by integer
		// division.
		timezone = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;

		// 0 when SystemUtil reports a Wi-Fi connection, otherwise 1.
		netChannel = SystemUtil.isWifiConnected(context) ? 0 : 1;
		carrier = getCarrier(context);
		simOperator = getSimOperator(context);
		networkOperator = getNetworkOperator(context);
		wifiBSSID = getWifiAPMacAddress(context);
		// Fills cellID, lac and mobileNetType; it must run before check so that an unset
		// mobileNetType becomes "".
		setStationInfo(context);

		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Without Wi-Fi connection info the MAC stays null; as in the other readers, the
		// TelephonyManager values below are read only with READ_PHONE_STATE, else stay null.
		// check() makes them "".
		WifiInfo wifiInfo = wm.getConnectionInfo();
		mac = wifiInfo == null ? null : wifiInfo.getMacAddress();
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean phoneState = hasPermission(context, "android.permission.READ_PHONE_STATE");

		imsi = phoneState ? tm.getSubscriberId() : null;
		imei = phoneState ? tm.getDeviceId() : null;

		simId = phoneState ? tm.getSimSerialNumber() : null;
		androidId = "android_id";
		// isEmulator reads the device ID itself; if that call throws, the exception is caught
		// inside and the result is false, even when the model checks would have matched.
		isEmulator = isEmulator(tm)?1:0;
		
		phoneNumber = phoneState ? tm.getLine1Number() : null;
		memoryTotal = getTotalMemory(context);
		memoryAvail = getAvailMemory(context);
		
		// Index 0 is the total and index 1 the available size; both stay 0 when external storage
		// is not mounted.
		int[] sdCardMen = getSDCardMemory(context);            // 获取SD卡内存
		sdCardTotalSize = sdCardMen[0];
		sdCardAvailSize = sdCardMen[1];

		int[] mobileStorage = getMobileStorage();         		 // 获取手机存储空间 
		mobileTotalSize = mobileStorage[0];
		mobileAvailSize = mobileStorage[1];
		
		batteryCapacity = getBatteryCapacity();               // 获取电池容量
		
		setApnInfo(context);                          // 设置手机apn相关信息
	} 

	/**
	 * phoneNumber alone falls back to "0"; every other string handled here falls back to "".
	 * Numeric and boolean fields, and strings such as cpuName, are not touched.
	 */
	void check() {

		if (imsi == null) {
			imsi = "";
		}
		if (imei == null) {
			imei = "";
		}
		if (mac == null) {
			mac = "";
		}
		if (manufactory == null) {
			manufactory = "";
		}
		if (model == null) {
			model = "";
		}
		if (osVer == null) {
			osVer = "";
		}
		if (osVerInt == null) {
			osVerInt = "";
		}
		if (phoneNumber == null) {
			phoneNumber = "0";
		}
		if (ipAddr == null) {
			ipAddr = "";
		}
		if (hostName == null) {
			hostName = "";
		}
		if (deviceName == null) {
			deviceName = "";
		}
		if (advertis == null) {
			advertis = "";
		}
		if (mobileNetType == null) {
			mobileNetType = "";
		}
		if (wifiBSSID == null) {
			wifiBSSID = "";
		}
		
		if (netType == null) {
			netType = "";
		}
		if (cpuABI == null) {
			cpuABI = "";
		}
		if (country == null) {
			country = "";
		}
		if (carrier == null) {
			carrier = "";
		}
		if (language == null) {
			language = "";
		}
		if (simOperator == null) {
			simOperator = "";
		}
		if (networkOperator == null) {
			networkOperator = "";
		}
		if (romInfo == null) {
			romInfo = "";
		}
		if (baseBand == null) {
			baseBand = "";
		}
		 
		if (cpuDescription == null) {
			cpuDescription = "";
		}
		if (cpuImplementor == null) {
			cpuImplementor = "";
		}
		if (apnName == null) {
			apnName = "";
		}
		if (apnMcc == null) {
			apnMcc = "";
		}
		if (apnMnc == null) {
			apnMnc = "";
		}
		if (upid == null) {
			upid = "";
		}
		if (simId == null) {
			simId = "";
		}
		if(androidId==null){
			androidId = "";
		}
		
	}

	/**
	 * Fields that init does not reassign on this run keep their earlier values; for example,
	 * cellID, lac and the APN fields are left as they were when the needed permission is now
	 * missing.
	 */
	public void update(Context context) {
		init(context);
		check();
	}

	/**
	 * 获取移动网络类型名称，如GPRS、LTE等
	 * 
	 * @param context
	 * @return
	 */
	static public String getNetworkType(Context context) {
		try {
			// Indexed by TelephonyManager's network-type code, so code 13 gives "LTE"; negative or
			// newer codes past the table map to "UNKNOWN", and without READ_PHONE_STATE the result
			// is "".
			String[] sTelNames = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
					"EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA",
					"IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP" };
			String sNetworkType = "";
			if (hasPermission(context,
					"android.permission.READ_PHONE_STATE")) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = telephonyManager.getNetworkType();
				if (networkType >= 0 && networkType < sTelNames.length) {
					sNetworkType = sTelNames[networkType];
				} else {
					sNetworkType = sTelNames[0];
				}
			}

			return sNetworkType;
		} catch (Exception err) {
			err.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns {total, available} in kilobytes: block size / 512 gives 512-byte sectors per block,
	 * and the final / 2 turns sectors into KB. For example, 4096-byte blocks and 1,000,000 blocks
	 * give 8 * 1,000,000 / 2 = 4,000,000 KB.
	 */
	static public int[] getSDCardMemory(Context context) { // 取得SD卡内存最大最小值
		int[] sdCardMemory = new int[2];
		long sdSize = 0;
		long availableSize = 0;

		String sDStateString = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sDStateString)) {
			File pathFile = Environment.getExternalStorageDirectory();
			android.os.StatFs statfs = new android.os.StatFs(pathFile
					.getPath());
			sdSize = statfs.getBlockSize() / 512 * statfs.getBlockCount()
					/ 2;

			availableSize = statfs.getBlockSize()/512
					* statfs.getAvailableBlocks()/2;

			sdCardMemory[0] = (int) sdSize ;
			sdCardMemory[1] = (int) availableSize ;
		}
		return sdCardMemory;

	}

	/**
	 * Same kilobyte arithmetic as getSDCardMemory, applied to the data partition; there is no
	 * mounted-state check and no exception handling here.
	 */
	static public int[] getMobileStorage() // 取得手机内存最大最小值
	{
		int[] internalMemorys = new int[2];
		android.os.StatFs statFs = new android.os.StatFs(Environment
				.getDataDirectory().getAbsolutePath());
		long totalSize = statFs.getBlockCount()  * (statFs.getBlockSize()/512) / 2;
		long availableSize = statFs.getAvailableBlocks()  * (statFs.getBlockSize()/512) / 2;
		internalMemorys[0] = (int) totalSize;
		internalMemorys[1] = (int) availableSize;
		return internalMemorys;
	}

	/**
	 * 获取第一个非回环IP地址
	 * 
	 * @return
	 */
	static public String getIpAddress() {
		// Returns the first non-loopback address in the order the interfaces and their addresses
		// are enumerated, which may be an IPv6 address. It returns null when no such address
		// exists or listing the interfaces throws.
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
				Enumeration<InetAddress> inet = nif.getInetAddresses();// 遍历每一个接口绑定的所有ip
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress()) {
						return ip.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/*
	 * 读取 /proc/meminfo 中的系统总内存，单位KB
	 */
	static public int getTotalMemory(Context context) {
		// The first line reads like "MemTotal:   3844564 kB"; splitting on whitespace puts the
		// number at fields[1]. The result is 0 if the file cannot be read.
		String memInfoPath = "/proc/meminfo";// 系统内存信息文件
		String firstLine;
		String[] fields;
		long totalMemory = 0;

		try {
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小

			fields = firstLine.split("\\s+");
			totalMemory = Integer.valueOf(fields[1]);// 获得系统总内存，单位KB

			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return (int) totalMemory;
	}

	/*
	 * system free memory
	 */
	static public int getAvailMemory(Context context) {
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// availMem is in bytes; dividing by 1024 and truncating gives kilobytes.
			return (int) (mi.availMem / 1024.0f);
		} catch (Exception err) {
			err.printStackTrace();
		}
		return 0;
	}
	
	 static public boolean isEmulator(TelephonyManager telephony){
		boolean isEmuatlor = false;
		 try{
			   String imei = telephony.getDeviceId();
			 
			   // Treats the device as an emulator when its IMEI is fifteen zeros or Build.MODEL is
			   // "sdk" or "google_sdk".
			   if ((imei != null && imei.equals("000000000000000"))
			     || android.os.Build.MODEL.equals("sdk")
			     || android.os.Build.MODEL.equals("google_sdk")) {
			    isEmuatlor = true;
			   }

		 }catch(Exception err){
			 err.printStackTrace();
		 }
		 
		 return isEmuatlor;
	}
	/*
	 * get max cpu frequency
	 */
	public static float getMaxCpuFreq() {
		String result = "";
		try {
			ProcessBuilder cmd;
			// Runs cat as a child process to read the maximum frequency of cpu0, which is a kHz
			// figure such as "1804800". trim strips the trailing newline and padding before
			// parsing, and any failure gives 0.
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[24];
			while (in.read(buffer) != -1) {
				result += new String(buffer);
			}
			in.close();
			return Float.parseFloat(result.trim());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0f;
	}

	/**
	 * Takes only the first line of /proc/cpuinfo and returns the text after its first colon and
	 * the whitespace that follows, for example "AArch64 Processor rev 4 (aarch64)". It returns
	 * null if the read fails or the line has no such separator.
	 */
	public static String getCpuName() {
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close(); 
            String[] array = text.split(":\\s+", 2);
            
            return array[1];
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Loads every line first, then for each of the three patterns stores group 1 of the first line
	 * that matches. Matching is case-sensitive, so the lowercase "processor : 0" lines do not
	 * satisfy the first pattern. Slot 3 of the returned array is never filled.
	 */
	public static String[] getCpuInfo() {
		String path = "/proc/cpuinfo";
		String cpuInfo[] = new String[4];
		BufferedReader reader = null;
		try {
			List<String> lines = new ArrayList<String>();
			reader = new BufferedReader(new FileReader(path), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}

			// For example, "CPU variant\t: 0x2" yields "2", because the "0x" prefix is outside the
			// capture group.
			String[] patterns = { "Processor\\s*:\\s*(.*)",
					"CPU\\s*variant\\s*:\\s*0x(.*)", "Hardware\\s*:\\s*(.*)" };
			Pattern pattern;
			Matcher matcher;

			int size = lines.size();
			for (int i = 0; i < patterns.length; ++i) {

				pattern = Pattern.compile(patterns[i]);

				for (int j = 0; j < size; ++j) {
					matcher = pattern.matcher(lines.get(j));
					if (matcher.find()) {
						cpuInfo[i] = matcher.toMatchResult().group(1);
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		

		return cpuInfo;
	}

	/*
	 * get current cpu cores num
	 */
	public static int getNumCores() {

		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)

			return files.length;

		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}

	}

	/* 获取运营商，android专用api */
	static public String getCarrier(Context context) {
		try {
			if (hasPermission(context,
					"android.permission.READ_PHONE_STATE")) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				return telephonyManager.getNetworkOperatorName();
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		return "";
	}

	/* 判断是否有该权限 */
	static public boolean hasPermission(Context context, String permission) {
		// checkCallingOrSelfPermission also grants when the process calling in over IPC holds the
		// permission, not only this app.
		return context.checkCallingOrSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns the SIM's MCC+MNC digits, such as "310260"; getNetworkOperator below gives the same
	 * form for the network currently registered.
	 */
	static public String getSimOperator(Context context) {
		try {
			if (hasPermission(context,
					"android.permission.READ_PHONE_STATE")) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				return telephonyManager.getSimOperator();
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		return "";
	}

	static public String getNetworkOperator(Context context) {
		try {
			if (hasPermission(context,
					"android.permission.READ_PHONE_STATE")) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				return telephonyManager.getNetworkOperator();
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds "connectedBssid/rssi;;" followed by "bssid/level;" for each other scan result, for
	 * example "b1/-55;;b2/-70;". The double semicolon marks the end of the connected entry. It
	 * returns "" without ACCESS_WIFI_STATE, with Wi-Fi off, or on error.
	 */
	public static String getWifiAPMacAddress(Context context) {
		try {

			if (!hasPermission(context,
					"android.permission.ACCESS_WIFI_STATE"))
				return "";

			StringBuilder strBuilder = new StringBuilder();
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			if (!wm.isWifiEnabled()) {
				return "";
			}

			WifiInfo info = wm.getConnectionInfo();

			String macAddr = null;
			if (info != null && info.getBSSID() != null) {
				macAddr = info.getBSSID();
				strBuilder.append(macAddr).append('/').append(info.getRssi())
						.append(";;");
			}

			List<ScanResult> scanResultList = wm.getScanResults();
			if (scanResultList == null) {
				return strBuilder.toString();
			}

			for (ScanResult sr : scanResultList) {
				// Skips the connected BSSID so that it is not listed twice; when nothing is
				// connected, macAddr is null and every scan result is kept.
				if (sr.BSSID != null && !sr.BSSID.equals(macAddr)) {
					strBuilder.append(sr.BSSID).append('/').append(sr.level)
							.append(';');
				}
			}

			return strBuilder.toString();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return "";
	}

	@SuppressLint("NewApi")
	public void setStationInfo(Context context) {
		try {
			if (!hasPermission(context,
					"android.permission.ACCESS_COARSE_LOCATION")
					&& !hasPermission(context,
							"android.permission.ACCESS_FINE_LOCATION"))
				return;

			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation loc = telephony.getCellLocation();

			// gsm cell type
			if (loc instanceof GsmCellLocation) {
				GsmCellLocation location = (GsmCellLocation) loc;
				cellID = location.getCid();
				lac = location.getLac();
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					mobileNetType = "gsm";
				} else {
					mobileNetType = ("gsm:" + location.getPsc());
				}
			} else if (loc instanceof CdmaCellLocation) {
				CdmaCellLocation location = (CdmaCellLocation) loc;
				cellID = location.getBaseStationId();
				lac = location.getNetworkId();
				// Format "cdma:<system id>:<latitude>:<longitude>".
				mobileNetType = "cdma" + ':' + location.getSystemId()
						+ ':' + location.getBaseStationLatitude() + ':'
						+ location.getBaseStationLongitude();
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * 获取手机电池容量，目前固定返回0
	 * 
	 * @return
	 */
	public static int getBatteryCapacity() {
		return 0;
	}

	/**
	 * 从指定的文件路径中读取内容，并返回字符串
	 * 
	 * @param fileFullPath
	 *            文件的完整路径
	 * @return 文件中的文本
	 */
	public static String getSpecifiedFileContent(String fileFullPath) {
		// Reads the whole file in 1024-char chunks. It returns "" if the file cannot be opened,
		// and whatever was read so far if a later read fails.
		String fileContent = "";
		BufferedReader br = null;
		try {
			char[] strBuffer = new char[1024];
			int nBuffer = 1024;

			br = new BufferedReader(new FileReader(fileFullPath), nBuffer);

			int nRead = 0;
			while (-1 != (nRead = br.read(strBuffer, 0, nBuffer))) {
				fileContent += new String(strBuffer, 0, nRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return fileContent;
	}
	
	/**
	 * @desc 获取基带版本
	 */
	public String getBaseBand() {

		String baseBand = "unknown";
		try {

			// SystemProperties is not part of the public SDK, so its static get(String) is looked
			// up by reflection and invoked with a null receiver.
			Class<?> systemProperties = Class
					.forName("android.os.SystemProperties");

			// 获取 get 方法

			Method getProperty = systemProperties.getDeclaredMethod("get",
					String.class);

			// 调用该方法
			// The result stays "unknown" only if reflection fails. An empty property value is
			// returned as is.
			baseBand = (String) getProperty.invoke(null, "gsm.version.baseband");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return baseBand;
	}
	
	/* 设置手机apn相关信息 */
	public void setApnInfo(Context context){
			// Reads the preferred APN row and takes only its first record. apnProxy is true only
			// when the proxy column holds non-blank text.
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");  	
			int uriPermission = context.checkCallingOrSelfUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The query runs only when the URI read permission is granted.
			if (android.content.pm.PackageManager.PERMISSION_GRANTED == uriPermission) {
				Cursor cursor = context.getContentResolver().query(uri, null,
						null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// A missing column makes getColumnIndex return -1 and the following getString
				// throw. That exception is caught, fields assigned before it keep their new
				// values, and the cursor is still closed in finally.
				try {
					apnName = cursor.getString(cursor
							.getColumnIndex("apn"));
					apnMcc = cursor.getString(cursor.getColumnIndex("mcc"));
					apnMnc = cursor.getString(cursor.getColumnIndex("mnc"));
					String proxy = cursor.getString(cursor
							.getColumnIndex("proxy"));
					if (proxy != null && !proxy.trim().equals("")) {
						apnProxy =  true;
					} else {
						apnProxy = false;
					}
				} catch (Exception err) {
					err.printStackTrace();
				} finally {
					cursor.close();
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 
	 * Filter to identify devices, based upon their pattern or name
	 */
	static class CpuFilter implements FileFilter {

		/**
		 * Pattern.matches requires the whole name to match, so "cpu0" to "cpu9" pass while
		 * "cpufreq", "cpuidle" and "cpu10" are rejected.
		 */
		public boolean accept(File pathname) {

			// Check if filename is "cpu", followed by a single digit
			// number

			if (Pattern.matches("cpu[0-9]", pathname.getName())) {
				return true;
			}

			// Default return value

			return false;

		}

	}

}
