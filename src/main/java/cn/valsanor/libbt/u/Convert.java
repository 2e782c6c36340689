/*
 * Converts between bytes and hex text; bytesToHexString delegates to AesUtil.toHexLower.
 */
package cn.valsanor.libbt.u;

import cn.valsanor.libbt.util.AesUtil;

/**
 * 字节数组与十六进制字符串的转换
 */
public class Convert {

	/**
	 * 每个字节两位小写十六进制，例如 {0x0A, (byte) 0xFF} 得到 "0aff"
	 */
	public static String bytesToHexString(byte[] src) {
		return AesUtil.toHexLower(src);
	}

	/**
	 * 大小写均可，"" 得到空数组
	 */
	public static byte[] hexStringToBytes(String hex) {
		// Each two characters make one byte, so an odd last character is ignored, and a non-hex
		// pair throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
