/*
 * Parses a lock core frame from its hex text, so each byte is two characters and the offsets below
 * are character positions. Each field failure is rethrown as a plain Exception naming the field,
 * dropping the original cause. At least 35 bytes are needed through uniqueID; contact and door are
 * optional and stay 0 on shorter input.
 */
package cn.valsanor.libbt.m;

import android.annotation.SuppressLint;

import cn.valsanor.libbt.u.Convert;

@SuppressLint("DefaultLocale")
public class InfoLockCore extends BaseInfo {
	public String imei;//锁板imei
	public boolean isSetup;//是否已经安装
	public int verHard;//硬件版本
	public int verSoft;//软件版本
	public String uniqueID;
	public int contact;
	public int door;

	/**
	 * No code in this class fills key; it stays null until assigned from outside.
	 */
	public InfoKey key;//钥匙信息
	public InfoLockCore() {
	}

	public InfoLockCore(String err) {
		this.err = err;
	}

	public InfoLockCore(byte[] datas) throws Exception {
		String hex = Convert.bytesToHexString(datas);

		//锁板 IMEI
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(hex.substring(0, 4)).append("-");
			sb.append(hex.substring(4, 8)).append("-");
			sb.append(hex.substring(8, 12)).append("-");
			sb.append(hex.substring(12, 18)).append("-");
			sb.append(hex.substring(18, 26)).append("-");
			sb.append(hex.substring(26, 32));

			imei = sb.toString().toUpperCase();
		} catch (Exception e) {
			throw new Exception("解析门锁IMEI出错");
		}

		//是否安装
		try {
			// Setup is true only for the exact byte 0x01.
			int status = Integer.parseInt(hex.substring(32, 34), 16);
			isSetup = (status == 1);
		} catch (Exception e) {
			throw new Exception("解析安装状态出错");
		}

		//硬件版本
		try {
			verHard = Integer.parseInt(hex.substring(34, 36), 16);
		} catch (Exception e) {
			throw new Exception("解析硬件版本出错");
		}

		//软件版本
		try {
			verSoft = Integer.parseInt(hex.substring(36, 38), 16);
		} catch (Exception e) {
			throw new Exception("解析软件版本出错");
		}

		//唯一ID
		try {
			// Characters 38-70 are bytes 19-34, kept as 32 uppercase hex characters.
			uniqueID = hex.substring(38, 70).toUpperCase();
		} catch (Exception e) {
			throw new Exception("解析门锁唯一识别号出错");
		}

		try {
			if (hex.length() >= 72) {
				contact = Integer.parseInt(hex.substring(70, 72), 16);
			}
		} catch (Exception e) {
			throw new Exception("解析门磁状态出错");
		}

		try {
			if (hex.length() >= 74) {
				door = Integer.parseInt(hex.substring(72, 74), 16);
			}
		} catch (Exception e) {
			throw new Exception("解析门锁状态出错");
		}
	}

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}
}
