/*
 * Delivers the success flag and the InfoLockCore configuration read from the module.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoLockCore;

public interface OnReadLockCoreCallback {
    void onCmdCallback(boolean success, InfoLockCore lockCore);
}
