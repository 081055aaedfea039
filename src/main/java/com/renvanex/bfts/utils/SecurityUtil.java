package com.renvanex.bfts.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The stored device id file holds the id with each byte mixed with a key, in Base64.
 */
public class SecurityUtil {

    private static final byte[] MIX_KEY = "bfts".getBytes(StandardCharsets.UTF_8);

    private static byte[] mix(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // XOR with the same key undoes itself, so mix serves both ways; the 4-byte key
            // repeats, e.g. byte 4 uses key byte 0.
            out[i] = (byte) (data[i] ^ MIX_KEY[i % MIX_KEY.length]);
        }
        return out;
    }

    public static String mixEncrypt(String plain) {
        return Base64.encodeToString(mix(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String mixDecrypt(String encrypted) {
        return new String(mix(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
