/*
 * Parses a task authorization from hex text at fixed character offsets, needing at least 43 bytes.
 * Each field has its own try and rethrows a plain Exception naming the field, so parsing stops at
 * the first failure. The auth imei is the first 13 bytes grouped 4-4-4-6-8, and the three control
 * fields are kept as raw hex text.
 */
package cn.valsanor.libbt.m;

import cn.valsanor.libbt.u.Convert;

/**
 * 任务相关
 */
public class InfoTask extends BaseInfo {
	public String auth;//授权imei
	public int authId;//授权编号
	public String tStart;//授权开始时间
	public String tEnd;//授权结束时间

	public String dayControl;//天的位设置
	public String weekControl;//星期（周）的位设置
	public String monthControl;//月的位设置
	public int lifeTime;//离线时间
	public int count;//总次数（全局）
	public int switchOnOff;

	public InfoTask() {
	}

	public InfoTask(String err) {
		this.err = err;
	}

	public InfoTask(byte[] datas) throws Exception {
		String hex = Convert.bytesToHexString(datas);
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(hex.substring(0, 4)).append("-");
			sb.append(hex.substring(4, 8)).append("-");
			sb.append(hex.substring(8, 12)).append("-");
			sb.append(hex.substring(12, 18)).append("-");
			sb.append(hex.subSequence(18, 26));
			auth = sb.toString();
		} catch (Exception e) {
			throw new Exception("解析授权imei出错");
		}
		try {
			// Three bytes, 13-15, read as one unsigned number.
			authId = Integer.parseInt(hex.substring(26, 32), 16);
		} catch (Exception e) {
			throw new Exception("解析授权编号出错");
		}
		try {
			tStart = parseTimeFromHexStr(hex.substring(32, 46));
		} catch (Exception e) {
			throw new Exception("解析授权开始时间出错");
		}
		try {
			tEnd = parseTimeFromHexStr(hex.substring(46, 60));
		} catch (Exception e) {
			throw new Exception("解析授权结束时间出错");
		}
		try {
			// Day control is three bytes, week one and month four; none are decoded.
			dayControl = hex.substring(60, 66);
		} catch (Exception e) {
			throw new Exception("解析天控制出错");
		}
		try {
			weekControl = hex.substring(66, 68);
		} catch (Exception e) {
			throw new Exception("解析周控制出错");
		}

		try {
			monthControl = hex.substring(68, 76);
		} catch (Exception e) {
			throw new Exception("解析月控制出错");
		}

		try {
			// Lifetime and count are two bytes each, so each tops out at 65535.
			lifeTime = Integer.parseInt(hex.substring(76, 80), 16);
		} catch (Exception e) {
			throw new Exception("解析离线时间出错");
		}

		try {
			count = Integer.parseInt(hex.substring(80, 84), 16);
		} catch (Exception e) {
			throw new Exception("解析总次数出错");
		}

		try {
			switchOnOff = Integer.parseInt(hex.substring(84, 86), 16);
		} catch (Exception e) {
			throw new Exception("解析全局控制位出错");
		}
	}

	/**
	 * Unlike the other models' clock slicing, each byte is converted from hex to decimal without
	 * zero padding: hex 01020304050607 gives 12-3-4 5:6:7. A non-hex character throws
	 * NumberFormatException, which the caller rethrows as its time error.
	 */
	private String parseTimeFromHexStr(String hex14bytes) {
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.parseInt(hex14bytes.substring(0, 2), 16))
				.append(Integer.parseInt(hex14bytes.substring(2, 4), 16)).append("-");
		sb.append(Integer.parseInt(hex14bytes.substring(4, 6), 16)).append("-");
		sb.append(Integer.parseInt(hex14bytes.substring(6, 8), 16)).append(" ");
		sb.append(Integer.parseInt(hex14bytes.substring(8, 10), 16)).append(":");
		sb.append(Integer.parseInt(hex14bytes.substring(10, 12), 16)).append(":");
		sb.append(Integer.parseInt(hex14bytes.substring(12, 14), 16));

		return sb.toString();
	}

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}
}
