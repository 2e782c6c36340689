package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoBind;

/**
 * Both setupLock overloads report through this callback with InfoBind data.
 */
public interface OnSetupLockCallback {

    /**
     * 绑定锁设备
     *
     * @param success 执行结果标志
     * @param lock   InfoBind
     */
    void onCmdCallback(boolean success, InfoBind lock);
}
