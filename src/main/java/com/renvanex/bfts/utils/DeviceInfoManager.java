package com.renvanex.bfts.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * 
 * <br>类描述:设备信息管理类
 * <br>功能详细描述:
 *
 */
public class DeviceInfoManager {
    protected static final String TAG = "DeviceInfoManage";

    protected static final String MID_FILE_NAME = "device";

    private static DeviceInfo deviceInfo;

    private static boolean needUpdateDeviceInfo;

    /**
     * initial DeviceInfoManager
     *
     * @param context
     */
    public static void init(Context context) {
        // The first call builds the DeviceInfo. Later calls refresh the same instance, so a cached
        // mid survives re-initialisation.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        } else {
            deviceInfo.update(context);
        }
    }

    public static boolean isNeedUpdateDeviceInfo() {
        return needUpdateDeviceInfo;
    }

    /**
     * get Device ID
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {

        // 只有新生成设备ID时才置为true
        needUpdateDeviceInfo = false;

        // init must have run first: deviceInfo is dereferenced here, and after release() it is
        // null again.
        if (deviceInfo.mid != null) {
            return deviceInfo.mid;
        }

        // get device ID from local storage
        deviceInfo.mid = getDeviceIdFromLocal(context);
        // The lookup order is the in-memory mid, then preferences, then /tmp/.tidbf, then .tidbf
        // on the sd card. A new id is created only when all of these are empty.
        if (deviceInfo.mid != null) {
            return deviceInfo.mid;
        } else {
            // This is the only place that sets the flag to true. Every call resets it first, so it
            // describes the latest call only.
            needUpdateDeviceInfo = true;
            deviceInfo.mid = generateDeviceId();
            saveDeviceIdToLocal(context, deviceInfo.mid);
        }

        return deviceInfo.mid;
    }

    /**
     * read device id from local preferences or file
     *
     * @param context
     * @return deviceId
     */
    @Deprecated
    private static String getDeviceIdFromLocal(Context context) {

        String deviceId = ResourceUtil.getPreferences(context, "pref.deviceid.key.bf");

        // 如果还是从preference里面没拿到，那么从文件里尝试获取
        if (TextUtils.isEmpty(deviceId)) {

            // read from memory path
            final String path = "/tmp/.tidbf";
            deviceId = readTidbfFile(path);

        }

        if (TextUtils.isEmpty(deviceId)) {
            // read from sd card path
            if (ResourceUtil.isSdcardReady()) {
                final String path = ResourceUtil.getSdcardPath() + ".tidbf";
                deviceId = readTidbfFile(path);
            }
        }

        // suc
        if (!TextUtils.isEmpty(deviceId)) {
            Log.d(TAG, "read device id from local success " + deviceId);
        } else {
            Log.w(TAG, "read device id from local failure ");
        }

        return deviceId;
    }

    /**
     * Reads the file
     *
     * @param path
     *            the file path where stored the device id
     */
    @Deprecated
    private static synchronized String readTidbfFile(String path) {
        try {
            if (ResourceUtil.isFileExist(path)) {
                FileInputStream fr = new FileInputStream(path);
                try {
                    byte[] idBytes = new byte[128];
                    // This reads at most 128 bytes. An empty file gives len -1, the String constructor
                    // then throws, and the catch makes the method return null.
                    int len = fr.read(idBytes);
                    return new String(idBytes, 0, len);
                } finally {
                    fr.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * save device id to preferences and the .tidbf file on the sd card
     *
     * @param context
     * @param deviceId
     */
    @Deprecated
    private static void saveDeviceIdToLocal(Context context, String deviceId) {
        // Save into preferences
        ResourceUtil.savePreferences(context, "pref.deviceid.key.bf", deviceId);

        // Save into sd card
        if (ResourceUtil.isSdcardReady()) {
            String path = ResourceUtil.getSdcardPath() + ".tidbf";
            writeTidbfFile(path, deviceId);
        }
        Log.d(TAG, "save device id to local success " + deviceId);
    }

    /**
     * Writes the file.
     *
     * @param path
     *            the file path where stored the device id
     * @param deviceId
     *            the device id
     */
    @Deprecated
    private static synchronized void writeTidbfFile(String path, String deviceId) {
        try {
            File idFile = new File(path);
            // The file is rewritten only when it is missing or its length differs from
            // deviceId.length(). An existing file of equal length is left unchanged.
            if (!idFile.exists() || (idFile.length() != deviceId.length())) {

                idFile.getParentFile().mkdirs();
                FileOutputStream fw = new FileOutputStream(idFile);
                try {
                    fw.write(deviceId.getBytes());
                } finally {
                    fw.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * generate device id
     *
     * @return
     */
    @Deprecated
    private static String generateDeviceId() {
        // The fallback order is IMEI, then MAC, then a random UUID, so the result is never empty.
        String deviceId = deviceInfo.imei;

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = deviceInfo.mac;
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }

        return deviceId;

    }

    /**
     * Reads the data from the file.
     *
     * @param context
     *            a activity context.
     *
     * @return the device MID,if file doesn't exists,return null.
     *
     * 
     */
    public static synchronized String read(Context context) {

        String mid = null;
        // open data file
        String encryptMid = ResourceUtil.readStringData(context, MID_FILE_NAME);
        // Returns null when no stored data exists. Otherwise the stored text is decrypted with
        // mixDecrypt.
        if (encryptMid == null) {
            return mid;
        }

        mid = SecurityUtil.mixDecrypt(encryptMid);
        return mid;
    }

    /**
     * Writes the data into the file.
     *
     * @param context
     *            a activity context.
     *
     */
    public static synchronized void write(Context context) {

        try {
            // open data file
            String encryptMid = SecurityUtil.mixEncrypt(deviceInfo.mid);
            ResourceUtil.writeStringData(context, MID_FILE_NAME, encryptMid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * After this, init is required again before getDeviceId. Otherwise deviceInfo is null.
     */
    public static void release() {
        deviceInfo = null;
        needUpdateDeviceInfo = false;
    }
}
