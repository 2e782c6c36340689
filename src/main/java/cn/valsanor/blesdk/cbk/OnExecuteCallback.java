/*
 * Delivers a command's success flag and its InfoExecute result to the caller.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoExecute;

/**
 * 用于回调指令执行情况
 */

public interface OnExecuteCallback {
    void onCmdCallback(boolean success, InfoExecute infoExecute);
}
