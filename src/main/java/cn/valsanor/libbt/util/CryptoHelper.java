/*
 * Wraps AesUtil with a built-in key taken from defaultKey, and passes each IV in as a Base64
 * string. It also supplies random 16-byte arrays, the length an AES-CBC IV needs, and random
 * decimal tokens.
 */
package cn.valsanor.libbt.util;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

public final class CryptoHelper {

    private CryptoHelper() {
    }

    /**
     * Rotates the last two characters to the front, for example "abcdef" becomes "efabcd". Strings
     * of two or fewer characters come back unchanged, and a null key throws.
     */
    public static String moveLastTwoToFront(String key) {
        if (key.length() > 2) {
            return key.substring(key.length() - 2, key.length()) + key.substring(0, key.length() - 2);
        }
        return key;
    }

    /**
     * Returns null on any failure, including a key under 16 bytes, for which AesUtil returns null
     * without throwing.
     */
    public static String encrypt(String clearText, String iv) {
        String buf = defaultKey();
        try {
            return AesUtil.encryptToBase64(clearText, buf.getBytes("UTF-8"), Base64Util.decodeBase64(iv));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return null;
    }

    @SuppressLint("TrulyRandom")
    public static String randomToken() {
        SecureRandom random = new SecureRandom();
        // The token is the decimal form of a random long, so it may be negative, for example
        // "-42".
        long tk = random.nextLong();
        return String.valueOf(tk);
    }

    public static String decrypt(String encrypted, String iv) {
        try {
            return AesUtil.decryptFromBase64(encrypted, defaultKey().getBytes("UTF-8"), Base64Util.decodeBase64(iv));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        // The input is returned unchanged only when an exception escapes. Decryption failures
        // inside AesUtil already come back as null.
        return encrypted;
    }

    public static byte[] randomBytes() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    private static String defaultKey() {
        return moveLastTwoToFront("REPLACE_WITH_KEY");
    }

}
