/*
 * Parses a lock's own seven-byte log entry: six bytes of time with a two-digit year, then a type
 * byte. Any other length leaves time null and type 0, so valid() returns false; result is never
 * set here.
 */
package cn.valsanor.libbt.m;

import cn.valsanor.libbt.u.Convert;

/**
 * 蓝牙版 门锁本机自带记录
 *
 */
public class InfoLogBt extends BaseInfo {
	public String time;//时间
	public int type;//类型
	public int result;


	public InfoLogBt(byte[] datas) throws Exception {
		if (datas.length == 7) {
			String hex = Convert.bytesToHexString(datas);

			//0-11
			try {
				StringBuffer sb = new StringBuffer();
				// The year's hex text is prefixed with "20" to make four digits.
				sb.append("20").append(hex.substring(0, 2)).append("-");
				sb.append(hex.substring(2, 4)).append("-");
				sb.append(hex.substring(4, 6)).append(" ");
				sb.append(hex.substring(6, 8)).append(":");
				sb.append(hex.substring(8, 10)).append(":");
				sb.append(hex.substring(10, 12));

				time = sb.toString();
			} catch (Exception e) {
				throw new Exception("解析时间出错");
			}

			type = datas[6];
		}
	}

	public InfoLogBt() {
	}

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}

	public boolean valid() {
		if (time == null || time.equals("") || type == 0)
			return false;
		return true;
	}
}
