/*
 * Bolt states that getLockState reports in LockStateEntity.
 */
package cc.valsanor.blesdk.bean;

/**
 * 锁舌状态
 */
public enum SpringBolt {
    POPUP, RETRACTION, UNKOWN
}
