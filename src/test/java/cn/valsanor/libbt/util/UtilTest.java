/*
 * Pins the behaviour of AesUtil, CryptoHelper, Base64Util and StringUtil through their public
 * calls. It covers round trips, null results for bad keys or input, fixed digest values, and the
 * string and URL rules.
 */
package cn.valsanor.libbt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * AES, digests, hex and the string rules, as the SDK and its apps call them.
 */
public class UtilTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void aesRoundTrips() throws Exception {
        // The ciphertext travels as Base64, and the same key and IV must restore the mixed Chinese
        // and ASCII text.
        String cipher = AesUtil.encryptToBase64("开门 open", KEY, IV);
        assertEquals("开门 open", AesUtil.decryptFromBase64(cipher, KEY, IV));
        // a key over 16 bytes is cut to its first 16
        assertEquals("开门 open", AesUtil.decryptFromBase64(cipher, "0123456789abcdefXYZ".getBytes(), IV));

        String hex = AesUtil.encryptToHex("hello", "0123456789abcdef", IV);
        // 32 hex characters are 16 bytes, one AES block for the 5-byte "hello".
        assertEquals(32, hex.length());
        assertEquals(hex.toUpperCase(), hex);
        // The hex and Base64 forms carry the same bytes: decoding the Base64 form and printing it
        // in upper case gives the hex form.
        assertEquals(AesUtil.toHexUpper(Base64Util.decodeBase64(AesUtil.encryptToBase64("hello", KEY, IV))), hex);

        // CryptoHelper takes its IV as Base64 text; a random IV encoded that way must decrypt what
        // it encrypted.
        String iv = Base64Util.encodeBase64(CryptoHelper.randomBytes());
        String sealed = CryptoHelper.encrypt("token-42", iv);
        assertEquals("token-42", CryptoHelper.decrypt(sealed, iv));
    }

    @Test
    public void aesGivesNullForAShortOrWrongKey() throws Exception {
        // Keys shorter than 16 bytes give null rather than an exception, in both the String and
        // the byte form.
        assertNull(AesUtil.encryptToHex("hello", "short", IV));
        assertNull(AesUtil.encryptToBase64("hello", "short".getBytes(), IV));
        String cipher = AesUtil.encryptToBase64("hello", KEY, IV);
        assertNull(AesUtil.decryptFromBase64(cipher, "short".getBytes(), IV));
        // A different 16-byte key gives null too, and so does a null key.
        assertNull(AesUtil.decryptFromBase64(cipher, "fedcba9876543210".getBytes(), IV));
        assertNull(AesUtil.decryptFromBase64(cipher, null, IV));
        // a bad iv fails inside CryptoHelper.encrypt and gives null
        assertNull(CryptoHelper.encrypt("token", Base64Util.encodeBase64(new byte[8])));
    }

    @Test
    public void digestsAndHex() throws Exception {
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(abc, AesUtil.sha256Hex("abc"));
        assertEquals(abc.toUpperCase(), AesUtil.sha256HexUpper("abc"));
        // Blank input hashes to null in the upper-case form, while null input gives the empty
        // string in the lower-case form.
        assertNull(AesUtil.sha256HexUpper("   "));
        assertEquals("", AesUtil.sha256Hex(null));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                AesUtil.toHexLower(AesUtil.hmacSha1("what do ya want for nothing?".getBytes(), "Jefe".getBytes())));
        assertEquals("0AFF", AesUtil.toHexUpper(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("0aff", AesUtil.toHexLower(new byte[]{0x0A, (byte) 0xFF}));
        // copyOf pads with zero bytes when the new length is longer.
        assertArrayEquals(new byte[]{1, 2, 0, 0}, AesUtil.copyOf(new byte[]{1, 2}, 4));
    }

    @Test
    public void emptyBlankAndTrimRules() {
        // isEmpty treats whitespace as empty; isEmptyString accepts only the empty string.
        assertTrue(StringUtil.isEmpty("  "));
        assertFalse(StringUtil.isEmptyString("  "));
        assertTrue(StringUtil.isEmptyString(""));
        assertTrue(StringUtil.isBlank(null));
        // trimOrEmpty maps the text NULL to empty, besides trimming.
        assertEquals("", StringUtil.trimOrEmpty("NULL"));
        assertEquals("a", StringUtil.trimOrEmpty(" a "));
        assertEquals("", StringUtil.nullToEmpty(null));
        assertTrue(StringUtil.equalsEitherNull(null, null));
        assertTrue(StringUtil.equalsEitherNull("a", "a"));
        assertFalse(StringUtil.equalsEitherNull("a", null));
        assertFalse(StringUtil.equalsEitherNull(null, "a"));
    }

    @Test
    public void paramsJsonAndFullWidth() {
        // A key matches the end of a parameter name, so id finds 42 in bid=42, and a space before
        // = is tolerated.
        assertEquals("42", StringUtil.extractParam("bid=42&x=1", "id"));
        assertEquals("1", StringUtil.extractParam("bid=42&x =1", "x"));
        assertNull(StringUtil.extractParam("a=1", "id"));
        assertNull(StringUtil.extractParam(null, "id"));
        assertTrue(StringUtil.isJsonObject(" {\"a\":1} "));
        assertFalse(StringUtil.isJsonObject("[1]"));
        assertEquals("A 1!", StringUtil.toHalfWidth("Ａ　１！"));
    }

    @Test
    public void urlEncodeAndDecode() {
        assertEquals("a%20b%2A%7E", StringUtil.urlEncode("a b*~"));
        // A text made only of asterisks comes back unchanged, while * inside other text is encoded
        // as %2A.
        assertEquals("*", StringUtil.urlEncode("*"));
        assertEquals("****", StringUtil.urlEncode("****"));
        assertNull(StringUtil.urlEncode(null));
        assertEquals("a b*~门", StringUtil.urlDecode(StringUtil.urlEncode("a b*~门")));
        assertNull(StringUtil.urlDecode("%zz"));
    }
}
