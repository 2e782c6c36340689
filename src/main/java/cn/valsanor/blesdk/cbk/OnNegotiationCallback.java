/*
 * Delivers the success flag and InfoNegotiation result after challenges are submitted.
 */
package cn.valsanor.blesdk.cbk;

import cn.valsanor.libbt.m.InfoNegotiation;

/**
 * OnNegotiationCallback 协商结果的回调
 */

public interface OnNegotiationCallback {
    void onCmdCallback(boolean success, InfoNegotiation infoNegotiation);
}
