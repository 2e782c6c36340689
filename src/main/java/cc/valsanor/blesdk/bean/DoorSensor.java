/*
 * Door-sensor states that getLockState reports in LockStateEntity.
 */
package cc.valsanor.blesdk.bean;

/**
 * 门磁状态
 */
public enum DoorSensor {
    ON, OFF, UNKOWN
}
