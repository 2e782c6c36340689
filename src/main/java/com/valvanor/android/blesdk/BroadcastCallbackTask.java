/*
 * Serialises commands on the channel. Each run takes the class lock, registers a fresh wait task
 * with the replyer, and blocks until its reply or the timeout. In every case it then releases the
 * registration.
 */
package com.valvanor.android.blesdk;

import cn.valsanor.libbt.u.Logger;

import java.util.concurrent.TimeoutException;

/**
 * 在后台线程发送一条指令并等待其应答，应答交给 NjalSyncTask.pruduct，
 * 由它在主线程回调。超时则放弃，由 TaskInterface 设置的超时报告失败。
 */
class BroadcastCallbackTask implements Runnable {
	private final static String TAG = BroadcastCallbackTask.class.getSimpleName();
	private final NjalSyncTask task;
	private final IBroadcastCallback cbk;

	public BroadcastCallbackTask(NjalSyncTask task, IBroadcastCallback cbk) {
		this.task = task;
		this.cbk = cbk;
	}

	@Override
	public void run() {
		BluetoothReplyerCallback replyer = BluetoothReplyerCallback.getInstance();
		// 通道上同一时刻只有一条指令
		synchronized (BroadcastCallbackTask.class) {
			NjalMonitorWaitTask wait = new NjalMonitorWaitTask(task.getCmd(), BleBase.EXECUTE_TIME_OUT);
			try {
				// 持有等待任务的监视器再发送，应答不会在等待开始之前到达
				synchronized (wait) {
					replyer.send(wait);
					wait.envokeCallback(new IBroadcastCallback() {
						@Override
						public void callback(NjalPackage pkg) {
							task.pruduct(pkg, cbk);
						}
					});
				}
			} catch (TimeoutException e) {
				Logger.w(TAG, e.getMessage());
			} finally {
				// After a timeout, releasing keeps a late reply away from this finished wait; that
				// reply then goes to the door-contact callback as a push.
				replyer.release(wait);
			}
		}
	}
}
