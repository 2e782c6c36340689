/*
 * Describes one logged open attempt as readLog returns it. LogModel has matching fields in the
 * stored text and integer form.
 */
package cc.valsanor.blesdk.bean;

import java.util.Date;

/**
 * 开锁日志
 */
public class LogEntity {
    private Date actionDate;
    private String lockId;
    private String userId;
    private LogType logType;
    /**
     * FacadeTest sees true for an open the lock confirmed and false for one it left unanswered.
     */
    private boolean success;

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
