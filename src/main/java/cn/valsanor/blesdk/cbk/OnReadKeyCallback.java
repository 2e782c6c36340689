/*
 * Delivers the success flag and the InfoKey data read from the device.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoKey;

/**
 * 读取钥匙-对应的InfoKey为钥匙上的数据
 */
public interface OnReadKeyCallback {
    void onCmdCallback(boolean success, InfoKey infoKey);
}
