/*
 * Delivers the success flag and the InfoLogBt log read from the lock.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoLogBt;

public interface OnReadLogBtCallback {
    void onCmdCallback(boolean success, InfoLogBt infoLog);
}
