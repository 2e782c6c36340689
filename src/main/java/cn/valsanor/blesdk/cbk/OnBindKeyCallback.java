package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoBind;

/**
 * Reports the outcome of bind as a result flag plus the InfoBind data.
 */
public interface OnBindKeyCallback {

    /**
     * 绑定一摸卡设备
     *
     * @param success boolean 执行结果标志
     * @param key    InfoBind 绑定信息
     */
    void onCmdCallback(boolean success, InfoBind key);
}
