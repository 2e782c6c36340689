/*
 * Decodes a key's status frame into fields and checks it with valid(). The byte constructor reads
 * fixed offsets: 0-5 imei, 6 setup flag, 7-8 versions, 9-15 clock, 16 power, 17 encryption type,
 * 18 link flag. Each group has its own try, so a short array keeps the earlier fields and leaves
 * the rest at their defaults.
 */
package cn.valsanor.libbt.m;

import android.annotation.SuppressLint;

import cn.valsanor.libbt.u.Convert;

public class InfoKey extends BaseInfo {
	//每个key都有个imei即钥匙imei
	public String imei;//钥匙imei
	public boolean isSetup;//是否已经安装
	public int verHard;//硬件版本
	public int verSoft;//软件版本
	public String time;//小锁端时间
	public int power;//电压
	public int encryptType;//加密类型

	public boolean isLink;//密钥通道是否建立

	public InfoKey() {
	}

	public InfoKey(String err) {
		this.err = err;
	}

	@SuppressLint("DefaultLocale")
	public InfoKey(byte[] datas) {

		//key imei
		try {
			byte[] subs = new byte[6];
			for (int i = 0; i < subs.length; i++)
				subs[i] = datas[i];
			imei = Convert.bytesToHexString(subs).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//是否安装，1为已安装
		try {
			isSetup = datas[6] == 1;

			// Java bytes are signed, so a version byte of 0x80 or more becomes negative and
			// valid() rejects it.
			verHard = datas[7];
			verSoft = datas[8];
		} catch (Exception e) {
			e.printStackTrace();
		}
		//时钟参数，含年份
		try {
			byte[] strTime = new byte[7];
			for (int i = 0; i < strTime.length; i++) {
				strTime[i] = datas[i + 9];
			}
			String str = Convert.bytesToHexString(strTime);

			StringBuffer sb = new StringBuffer();
			// Slices the 14 hex characters of the clock as 4-2-2-2-2-2, joined with dashes, a
			// space and colons.
			sb.append(str.substring(0, 4)).append("-");
			sb.append(str.substring(4, 6)).append("-");
			sb.append(str.substring(6, 8)).append(" ");
			sb.append(str.substring(8, 10)).append(":");
			sb.append(str.substring(10, 12)).append(":");
			sb.append(str.substring(12));

			time = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			power = datas[16];
			encryptType = datas[17];

			isLink = datas[18] == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}

	/**
	 * Rejects keys whose imei or time never parsed or whose versions or power are zero or
	 * negative.
	 */
	public boolean valid() {
		if (imei == null || imei.equals("") || verHard <= 0 || verSoft <= 0 || power <= 0 || time == null || time.equals(""))
			return false;
		return true;
	}
}
