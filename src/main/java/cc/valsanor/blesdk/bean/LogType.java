/*
 * Source of a log entry; BLE is its only value.
 */
package cc.valsanor.blesdk.bean;

/**
 * 日志来源
 */
public enum LogType {
    BLE
}
