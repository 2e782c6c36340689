/*
 * Standard padded Base64; decodeBase64 throws IllegalArgumentException on text that is not valid
 * Base64.
 */
package cn.valsanor.libbt.util;

import java.util.Base64;

/**
 * Base64 编解码，交给 java.util.Base64
 */
public abstract class Base64Util {

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.getDecoder().decode(text);
    }
}
