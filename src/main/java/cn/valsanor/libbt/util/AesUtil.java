/*
 * Performs AES in CBC mode with PKCS5 padding, either encrypting text to hex or Base64 or
 * decrypting from Base64. It also computes HMAC-SHA1 and SHA-256 hex digests. Every AES path goes
 * through createCipher and normalises the key first: a key under 16 bytes makes the method return
 * null, and a longer key is cut to its first 16 bytes, so AES always runs with a 128-bit key. The
 * IV is passed straight to the cipher, and the class holds no state.
 */
package cn.valsanor.libbt.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 */
public abstract class AesUtil {
    private static String TAG = "AESUtil";

    /**
     * The key is measured in characters and cut to 16 before it is turned into ASCII bytes, so the
     * cipher receives 16 key bytes. The ciphertext comes back as uppercase hex, two characters per
     * byte.
     */
    public static String encryptToHex(String value, String key, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException,
            GeneralSecurityException {
        if (key == null || key.length() < 16) {
            return null;
        }
        if (key.length() > 16) {
            key = key.substring(0, 16);
        }
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key.getBytes("ASCII"), iv);
        byte[] bytes = cipher.doFinal(value.getBytes("UTF-8"));
        return toHexUpper(bytes);
    }

    /**
     * Returns the raw 20-byte HMAC-SHA1 of value. An empty key array makes SecretKeySpec throw
     * IllegalArgumentException.
     */
    public static byte[] hmacSha1(byte[] value, byte[] keyBytes) throws InvalidKeyException,
            NoSuchAlgorithmException {
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        return mac.doFinal(value);
    }

    public static String encryptToBase64(String value, byte[] key, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException,
            GeneralSecurityException, UnsupportedEncodingException {
        if (key == null || key.length < 16) {
            return null;
        }
        if (key.length > 16) {
            // Only the first 16 bytes are used, so keys that share those bytes encrypt
            // identically.
            key = AesUtil.copyOf(key, 16);
        }


        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv);

        byte[] bytes = cipher.doFinal(value.getBytes("UTF-8"));
        String encode = Base64Util.encodeBase64(bytes);
        // Line breaks are removed so the result is always a single line, whatever wrapping the
        // encoder applies.
        encode = encode.replaceAll("\n", "").replaceAll("\r", "");
        return encode;
    }


    /**
     * Returns exactly len bytes, truncating or zero-padding the input. For example, 20 input bytes
     * with len 16 keep the first 16, while 4 input bytes give those 4 followed by 12 zeros.
     */
    public static byte[] copyOf(byte[] in, int len) {
        byte[] k = new byte[len];
        int lenOfSource = (in == null ? 0 : in.length);
        System.arraycopy(in, 0, k, 0, Math.min(lenOfSource, len));
        return k;
    }

    /**
     * Returns 64 lowercase hex characters. Any exception, including a null src, yields an empty
     * string instead of an error.
     */
    public static String sha256Hex(String src) {
        try {
            byte[] bt = src.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bt);
            return toHexLower(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each byte is masked to 0..255 and padded to two digits. For example, -1 becomes 0xff,
     * printed as "FF", and 10 becomes "a", padded to "0A".
     */
    public static String toHexUpper(byte[] b) {

        StringBuffer sb = new StringBuffer("");
        int i;
        for (int j = 0; j < b.length; j++) {
            i = b[j] & 0xff;
            String tmpStr = Integer.toHexString(i);
            if (tmpStr.length() == 1) {
                sb.append("0");
                sb.append(tmpStr);
            } else {
                sb.append(tmpStr);
            }
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * A CBC IV must be 16 bytes; any other length makes init throw a GeneralSecurityException,
     * which the public callers either propagate or turn into null.
     */
    private static Cipher createCipher(int cipherMode, byte[] key, byte[] iv) throws NoSuchAlgorithmException, InvalidKeyException,
            GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(cipherMode, secretKey, new IvParameterSpec(iv));

        return cipher;
    }

    /**
     * Unlike sha256Hex, null, empty or whitespace-only input returns null rather than a digest,
     * and failures also return null. %02X gives the same 64 uppercase characters as toHexUpper.
     */
    public static String sha256HexUpper(String src) {
        String strDes;
        if (StringUtil.isEmpty(src)) {
            return null;
        } else {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(src.getBytes("UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                byte[] bytes = sha256.digest();
                int length = bytes.length;
                for (int i = 0; i < length; i++) {
                    stringBuffer.append(String.format("%02X", bytes[i]));
                }
                strDes = stringBuffer.toString();
            } catch (Exception e) {
                return null;
            }
        }
        return strDes;
    }

    /**
     * 解密Base64字符串
     *
     * @param sSrc 加密后的字符串
     * @param key  加密密钥
     * @return 解密后的字符串
     */
    public static String decryptFromBase64(String sSrc, byte[] key, byte[] ivParam) {
        // A wrong key, bad padding, malformed Base64 or a bad IV all end in the catch below and
        // return null, so callers cannot tell these failures apart.
        try {
            if (key == null) {
                return null;
            }
            // Key不足16位则放弃
            if (key.length < 16) {
                return null;
            }
            if (key.length > 16) {
                key = AesUtil.copyOf(key, 16);
            }
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, ivParam);
            byte[] encrypted1 = Base64Util.decodeBase64(sSrc);
            byte[] original = cipher.doFinal(encrypted1);
            return new String(original, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as toHexUpper but without upper-casing; for example, byte 10 gives "0a".
     */
    public static String toHexLower(byte[] b) {

        StringBuffer sb = new StringBuffer("");
        int i;
        for (int j = 0; j < b.length; j++) {
            i = b[j] & 0xff;
            String tmpStr = Integer.toHexString(i);
            if (tmpStr.length() == 1) {
                sb.append("0");

            }
            sb.append(tmpStr);
        }
        return sb.toString();
    }

}
