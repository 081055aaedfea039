/*
 * Helpers for device and app facts: a label for the active network's kind, the SIM operator, one
 * setting from assets/bfts.properties, the app's version name, and a check for the cmwap mobile
 * access point.
 */
package com.renvanex.bfts.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.util.Properties;

public class Utils {

    /** Settings of the SDK, shipped in the app's assets. */
    private static final String PROPERTIES_FILE = "bfts.properties";

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service or an active network is missing.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return "wifi", "2g", "3g" or "4g" for the connected network, "" without one
     */
    public static String getNetType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No network, or one not yet connected, gives the empty string.
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // For mobile networks, the label depends only on the radio subtype.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            // Every subtype not listed, including unknown ones, is reported as "3g".
            default:
                return "3g";
        }
    }

    public static String getSimOperator(Context context) {
        return DeviceInfo.getSimOperator(context);
    }

    /**
     * Reads one value of assets/bfts.properties; null when it is missing.
     */
    public static String getProperty(Context context, String key) {
        // The file is loaded again on every call. If it cannot be read, the empty properties give
        // null for any key.
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(PROPERTIES_FILE);
            properties.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties.getProperty(key);
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string, not null, when the package info cannot be read.
        return "";
    }

    /**
     * @return whether the connection goes through China Mobile's wap gateway, which needs the proxy
     */
    public static boolean isCmwapNet(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // True only on a mobile network whose extra info equals "cmwap", ignoring case.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && "cmwap".equalsIgnoreCase(info.getExtraInfo());
    }
}
