/*
 * Delivers the success flag and an InfoBind result for a key update.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoBind;

public interface OnUpdateKeyCallback {
    void onCmdCallback(boolean success, InfoBind infoBind);
}
