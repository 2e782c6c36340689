/*
 * Runs RC4 with a key schedule built fresh on every call, so calls never share keystream state and
 * each output depends only on data and key.
 */
package cn.valsanor.libbt.u;

/**
 * RC4 流加密，加密与解密是同一个调用
 */
public class RC4 {

	/**
	 * 没有数据得到空数组；密钥为空时数据原样返回
	 */
	public static byte[] HloveyRC4(byte[] data, byte[] key) {
		if (data == null) {
			return new byte[0];
		}
		if (key == null || key.length == 0) {
			return data.clone();
		}
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// The key repeats over the 256 steps, so only its first 256 bytes affect the state.
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			swap(s, i, j);
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(s, i, j);
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private static void swap(int[] s, int i, int j) {
		int t = s[i];
		s[i] = s[j];
		s[j] = t;
	}
}
