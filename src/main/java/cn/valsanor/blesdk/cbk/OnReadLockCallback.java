/*
 * Delivers the success flag and the InfoLock data read from the lock.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoLock;

/**
 * 读取锁-对应的InfoLock
 */
public interface OnReadLockCallback {
    void onCmdCallback(boolean success, InfoLock infoLock);
}
