/*
 * Models a command frame. toBytes writes one code byte, a two-byte length, the data and a check
 * byte that is the XOR of all data bytes. newPackage parses that layout from received bytes. The
 * constructors and repairPackage compute len and crc from data; encode and decode run data through
 * RC4.HloveyRC4 with the key and then recompute them.
 */
package com.valvanor.android.blesdk;

import cn.valsanor.libbt.u.DataHandle;
import cn.valsanor.libbt.u.RC4;

/**
 * 用于描述与通道有交互操作的蓝牙指令的包，一个包含了4个部分。
 * 1、命令标识
 * 2、数据长度
 * 3、数据
 * 4、CRC校验
 */

class NjalPackage {
    private int code;
    private int len;
    private byte[] data;
    private byte crc;

    public NjalPackage(int code, byte[] data) {
        this.code = code;
        // Example: data {0x01, 0x02, 0x04} gives crc 0x07; null data gives len 0 and crc 0.
        crc = 0;
        this.data = data;
        if (data != null) {
            len = data.length;
            for (int i = 0; i < data.length; i++) {
                crc ^= data[i];
            }
        } else
            len = 0;
    }

    public NjalPackage(int code) {
        this(code, null);
    }

    /**
     * XORing the stored crc with every data byte gives 0 only when crc equals the XOR of the data;
     * data must not be null.
     */
    public boolean checkPackage() {
        byte crc = this.crc;
        for (byte b : data) {
            crc ^= b;
        }
        return crc == 0;
    }

    public void decode(byte[] key) {
        // Both directions make the same call, and repairPackage then recomputes crc over the new
        // data, so a received crc is not kept.
        data = RC4.HloveyRC4(data, key);
        repairPackage();
    }

    public void encode(byte[] key) {
        data = RC4.HloveyRC4(data, key);
        repairPackage();
    }

    public int getCode() {
        return code;
    }

    public byte getCrc() {
        return crc;
    }

    public byte[] getData() {
        return data;
    }

    public int getLen() {
        return len;
    }

    public static NjalPackage newPackage(byte[] bPack) {
        // Reads the code from byte 0 and the length from bytes 1 and 2, takes len data bytes from
        // offset 3, and uses the last byte as crc. Example: with len 2 the frame is 6 bytes long.
        NjalPackage pack = new NjalPackage(bPack[0]);
        int len = DataHandle.byte22int(DataHandle.subBytes(bPack, 1, 2));
        byte[] data = DataHandle.subBytes(bPack, 3, len);
        pack.setLen(len);
        pack.setData(data);
        pack.setCrc(bPack[bPack.length - 1]);
        return pack;
    }

    private void repairPackage() {
        crc = 0;
        len = 0;
        if (data != null) {
            len = data.length;
            for (byte b : data) {
                crc ^= b;
            }
        }
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCrc(byte crc) {
        this.crc = crc;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] toBytes() {
        // The (byte) cast keeps only the low 8 bits of code; a null data array is passed to
        // combineData as is.
        return DataHandle.combineData(new byte[][]{{(byte) code}, DataHandle.int2byte2(len), data, {crc}});
    }

}
