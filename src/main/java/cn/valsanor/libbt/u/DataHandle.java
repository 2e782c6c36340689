/*
 * Byte helpers for packages: 16-bit big-endian length fields, slicing, and joining parts in order.
 */
package cn.valsanor.libbt.u;

/**
 * 包的拼接与拆分
 */
public class DataHandle {

	/**
	 * 两个字节，高位在前
	 */
	public static int byte22int(byte[] b) {
		// {0x01, 0x2C} gives 300; masking with 0xff keeps bytes above 0x7F from turning negative.
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}

	public static byte[] int2byte2(int value) {
		// Only the low 16 bits survive the casts: 300 gives {0x01, 0x2C}.
		return new byte[]{(byte) (value >> 8), (byte) value};
	}

	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		System.arraycopy(src, begin, bs, 0, count);
		return bs;
	}

	/**
	 * 依次拼接各部分，跳过为 null 的部分（无数据的包 data 为 null）
	 */
	public static byte[] combineData(byte[][] parts) {
		int len = 0;
		for (byte[] part : parts) {
			if (part != null) {
				len += part.length;
			}
		}
		byte[] all = new byte[len];
		int pos = 0;
		for (byte[] part : parts) {
			if (part != null) {
				System.arraycopy(part, 0, all, pos, part.length);
				pos += part.length;
			}
		}
		return all;
	}
}
