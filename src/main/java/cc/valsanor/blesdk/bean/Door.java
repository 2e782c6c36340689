/*
 * Door states that getLockState reports in LockStateEntity.
 */
package cc.valsanor.blesdk.bean;

/**
 * 门的状态
 */
public enum Door {
    OPEN, CLOSE, UNLOCK, UNKOWN
}
