/*
 * Small helpers over the app's storage: string values in the private "bfts" preferences, checks on
 * external storage and file existence, and UTF-8 text files in the app's private file area.
 */
package com.renvanex.bfts.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResourceUtil {

    /**
     * Name of the private preference file that both preference helpers use.
     */
    private static final String PREFERENCES_NAME = "bfts";

    public static String getPreferences(Context context, String key) {
        // Returns null for a key that was never saved.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void savePreferences(Context context, String key, String value) {
        // commit() writes synchronously before returning.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    public static boolean isSdcardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return the sd card's root, ending with a separator
     */
    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator;
    }

    public static boolean isFileExist(String path) {
        // False for null, for a missing path and for a directory.
        return path != null && new File(path).isFile();
    }

    /**
     * @return the text of the app's private file, or null when it does not exist
     */
    public static String readStringData(Context context, String name) {
        try {
            FileInputStream in = context.openFileInput(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int len;
            // Reads in 256-byte chunks until end of stream, then decodes the whole content as
            // UTF-8.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeStringData(Context context, String name, String data) throws IOException {
        // MODE_PRIVATE replaces any existing content rather than appending.
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(data.getBytes("UTF-8"));
        out.close();
    }
}
