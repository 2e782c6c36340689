/*
 * Delivers the success flag and the InfoLog log read from the device.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoLog;

public interface OnReadLogCallback {
    void onCmdCallback(boolean success, InfoLog infoLog);
}
