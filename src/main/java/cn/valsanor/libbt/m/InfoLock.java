/*
 * Parses a lock board frame in one pass with no try blocks, so an array shorter than 28 bytes or
 * an unparsable field throws out of the constructor. Offsets: 0-15 imei, 16 setup, 17 door and
 * contact nibbles, 18-24 clock, 25 hardware, 26 soft, 27 area, 44-55 biaoshi.
 */
package cn.valsanor.libbt.m;

import cn.valsanor.libbt.u.Convert;
import cn.valsanor.libbt.u.Logger;

/**
 * 接收门锁蓝牙版发来数据的数据模型类
 */
public class InfoLock extends BaseInfo {
	public String imei;//门锁imei
	public int door;
	public int contact;
	public boolean isSetup = false;//是否已经安装
	public String date; //时钟参数
	public int area;//区域号:
	public int hardware; //硬件版本 例如 01，02
	public int soft;//软件版本 例如 01，02
	public String biaoshi;

	public InfoLock() {
	}

	public InfoLock(String err) {
		this.err = err;
	}

	public InfoLock(byte[] datas) {

		Logger.v("-->>蓝牙板", Convert.bytesToHexString(datas));

		byte[] temp = new byte[16];
		for (int i = 0; i < 16; i++) {
			temp[i] = datas[i];
		}
		// Byte 16's hex text is read as a decimal number, so 0x01 gives 1 and sets isSetup, 0x10
		// gives 10 and leaves it false, and a byte with a letter digit throws.
		byte[] temp1 = new byte[1];
		temp1[0] = datas[16];

		//锁舌：
		byte[] temp_berth = new byte[1];
		temp_berth[0] = datas[17];
		//imei
		imei = Convert.bytesToHexString(temp);
		// The 32 hex characters are grouped 4-4-4-6-8-6 with dashes.
		StringBuilder sb = new StringBuilder();
		sb.append(imei.substring(0, 4)).append("-");
		sb.append(imei.substring(4, 8)).append("-");
		sb.append(imei.substring(8, 12)).append("-");
		sb.append(imei.substring(12, 18)).append("-");
		sb.append(imei.substring(18, 26)).append("-");
		sb.append(imei.substring(26, 32));


		imei = sb.toString();

		//是否安装
		int isSet = Integer.parseInt(Convert.bytesToHexString(temp1));
		//锁舌
		String berth_s = Convert.bytesToHexString(temp_berth);
		// The high nibble becomes door and the low nibble contact, each parsed as decimal: 0x10
		// gives door 1, contact 0; a nibble A-F throws.
		String berth = berth_s.substring(0, 1);
		String door_s =berth_s.substring(1);
		System.err.println("锁舌状态：：" + berth + "::门磁状态：：" + door_s);
		door = Integer.parseInt(berth.substring(0, 1));
		contact =Integer.parseInt(door_s);
		//isSet
		if (isSet == 1) isSetup = true;
		else isSetup = false;
		//时间戳:

		byte[] arr = new byte[7];
		for (int i = 0; i < 7; i++) {
			arr[i] = datas[i + 18];
		}


		date = Convert.bytesToHexString(arr);

		StringBuilder sbdata = new StringBuilder();
		sbdata.append(date.substring(0, 4)).append("-");
		sbdata.append(date.substring(4, 6)).append("-");
		sbdata.append(date.substring(6, 8)).append(" ");
		sbdata.append(date.substring(8, 10)).append(":");
		sbdata.append(date.substring(10, 12)).append(":");
		sbdata.append(date.substring(12, 14));
		date = sbdata.toString();
		//硬件:
		hardware = datas[25];
		//软件
		soft = datas[26];
		//区域号
		area = datas[27];


		StringBuilder sbd1 = new StringBuilder();

		//标识占第44至55字节
		if (datas.length >= 56) {
			// Bytes 44-55 are taken as single-byte chars; shorter frames get the placeholder 无
			// instead.
			for (int i = 0; i < 12; i++) {
				sbd1.append((char) datas[44 + i]);
			}

			biaoshi = sbd1.toString();
		} else {

			biaoshi = "无";
		}

	}

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}

}
