package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoTask;

/**
 * Used by readTask, which must also be given the verify code.
 */
public interface OnReadTaskCallback {

    /**
     * 读取任务
     *
     * @param success boolean 执行结果标志
     * @param task   InfoTask 任务内容，
     */
    void onCmdCallback(boolean success, InfoTask task);
}
