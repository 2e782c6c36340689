/*
 * Provides static string helpers for emptiness checks, regex extraction of "name=value" pairs, URL
 * encoding and decoding, null normalisation and full-width to half-width conversion. Each method
 * is independent and none keeps state.
 */
package cn.valsanor.libbt.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用于字符串处理的工具
 */
public abstract class StringUtil {

    /**
     * 为空检测.
     *
     * @param content 目标
     * @return true:目标为空
     */
    public static boolean isEmpty(String content) {
        // Whitespace-only input counts as empty, which matches isBlank; isEmptyString does not
        // trim.
        return content == null || content.trim().length() == 0;
    }

    public static String extractParam(String content, String param) {
        if (content != null) {
            // param is inserted as raw regex, so metacharacters in it act as pattern syntax. The
            // leading \w* also lets longer names match. For example, with param "key", "mykey=5"
            // yields "5", and "id=42&key=ab_9" yields "ab_9". The captured value stops at the
            // first non-word character, and "key= x" yields an empty string.
            Pattern p = Pattern.compile("\\w*" + param + "\\s*=(\\w*)");
            Matcher m = p.matcher(content);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean equalsEitherNull(String value1, String value2) {
        return (value1 == null && value2 == null) || (value1 != null && value1.equals(value2)) || (value2 != null && value2.equals(value1));
    }

    public static String nullToEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }


    public static String urlEncode(String s) {

        if (s == null) {
            return null;
        }
        // 指定的特殊字符原样返回
        if (("****").equals(s) || ("*").equals(s)) {
            return s;
        }

        try {
            s = URLEncoder.encode(s, "UTF-8");
            // These replacements turn URLEncoder's form encoding into percent-encoding, for
            // example "a b*" goes from "a+b*" to "a%20b%2A". A literal "+" in the input is already
            // "%2B" at this point, so it is not confused with a space.
            s = s.replace("+", "%20");
            s = s.replace("*", "%2A");
            s = s.replace("~", "%7E");
            return s;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String urlDecode(String raw) {
        try {
            // "+" decodes to a space, and a malformed sequence such as "%zz" throws
            // IllegalArgumentException, which becomes null.
            return raw == null ? null : URLDecoder.decode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isJsonObject(String json) {
        return json != null && json.trim().startsWith("{") && json.trim().endsWith("}");
    }

    public static String trimOrEmpty(String value) {
        // The "null" check runs before trimming, so " null " returns "null" while "NULL" returns
        // "".
        return (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) ? "" : value.trim();
    }


    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    //全角半角字符转换
    //功能：字符串全角转半角
    //原理：全角半角的关系是： 全角是半角+65248（除了空格）
    public static String toHalfWidth(String src) {
        // The range check covers 65281..65374 (U+FF01..U+FF5E), which maps to ASCII 33..126; for
        // example, 65313 becomes 65 ('A'). All other characters are left alone, and a null src
        // throws.
        char[] c = src.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {//空格
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)//全角
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }
}
