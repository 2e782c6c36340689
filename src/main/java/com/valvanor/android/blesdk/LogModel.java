/*
 * A row of entity_logs as stored: text for the date and ids, and an integer for isSuccess,
 * matching the table DBOpenHelper creates.
 */
package com.valvanor.android.blesdk;

/**
 * 开锁日志的一行，存入表 entity_logs
 */
public class LogModel {
	private String actionDate;
	private String lockId;
	private String userId;
	/**
	 * An integer, as the table stores it; LogEntity holds the same value as a boolean.
	 */
	private int isSuccess;

	public String getActionDate() {
		return actionDate;
	}

	public void setActionDate(String actionDate) {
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

	public int getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(int isSuccess) {
		this.isSuccess = isSuccess;
	}
}
