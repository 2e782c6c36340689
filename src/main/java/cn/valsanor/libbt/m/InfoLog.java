/*
 * Parses one lock board record from hex text and exposes valid() to drop empty ones. Inputs of two
 * bytes or fewer return at once with every field at its default, which valid() then rejects
 * because time is null. Longer inputs need at least 34 bytes; a failing field throws an Exception
 * naming it.
 */
package cn.valsanor.libbt.m;

import cn.valsanor.libbt.u.Convert;

/**
 * 锁板记录
 */
public class InfoLog extends BaseInfo {
	public String imeiBase;
	public String time;
	public int keyId;
	public int type;
	public boolean result;
	public int authId;

	public InfoLog() {
	}

	public InfoLog(String err) {
		this.err = err;
	}

	public InfoLog(byte[] datas) throws Exception {
		if (datas.length <= 2) return;

		String hex = Convert.bytesToHexString(datas);
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(hex.substring(0, 4)).append("-");
			sb.append(hex.substring(4, 8)).append("-");
			sb.append(hex.substring(8, 12)).append("-");
			sb.append(hex.substring(12, 18)).append("-");
			// Only the first 13 bytes form imeiBase, grouped 4-4-4-6-8; characters 26-32, bytes
			// 13-15, are skipped.
			sb.append(hex.substring(18, 26));

			imeiBase = sb.toString();
		} catch (Exception e) {
			throw new Exception("解析imeiBase出错");
		}

		try {
			String timeHex = hex.substring(32, 46);
			time = parseTimeFromStr(timeHex);
		} catch (Exception e) {
			throw new Exception("解析操作时间出错");
		}
		try {
			String key = hex.substring(46, 58);
			// Of the six key bytes only the last four are kept; a value of 0x80000000 or more
			// exceeds int and throws the key error.
			key = key.substring(key.length() - 8);
			keyId = Integer.parseInt(key, 16);
		} catch (Exception e) {
			throw new Exception("解析钥匙编号出错");
		}
		try {
			type = Integer.parseInt(hex.substring(58, 60), 16);
		} catch (Exception e) {
			throw new Exception("解析操作类型出错");
		}
		try {
			int res = Integer.parseInt(hex.substring(60, 62), 16);
			result = (res == 1);
		} catch (Exception e) {
			throw new Exception("解析操作结果出错");
		}

		try {
			// The auth id is the three bytes 31-33, so it ranges 0 to 16777215; 0 fails valid().
			authId = Integer.parseInt(hex.substring(62, 68), 16);
		} catch (Exception e) {
			throw new Exception("解析授权编号出错");
		}
	}

	/**
	 * 从年月日时分秒组成的str中解析出时间
	 */
	private String parseTimeFromStr(String hex) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(hex.substring(0, 4)).append("-");
			sb.append(hex.substring(4, 6)).append("-");
			sb.append(hex.substring(6, 8)).append(" ");
			sb.append(hex.substring(8, 10)).append(":");
			sb.append(hex.substring(10, 12)).append(":");
			sb.append(hex.substring(12, 14));

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}

	public boolean valid() {
		if (authId == 0 || time == null || time.isEmpty() || imeiBase == null || imeiBase.isEmpty())
			return false;
		return true;
	}
}
