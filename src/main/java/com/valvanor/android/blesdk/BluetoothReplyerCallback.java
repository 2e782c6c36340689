/*
 * Matches GATT notifications to the one command awaiting a reply. send records the waiting task
 * and writes its bytes. Receiver.onReceive buffers notifications until a whole package has
 * arrived, then hands it to that task, or to the door-contact callback if none waits. Buffer,
 * waiting task and channel are shared under this object's monitor.
 */
package com.valvanor.android.blesdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cn.valsanor.libbt.u.DataHandle;
import cn.valsanor.libbt.u.Logger;

import java.io.ByteArrayOutputStream;

/**
 * 蓝牙通道上的收发：把指令包写入写通道，把通知（每次至多20字节）拼成完整的包，
 * 交给正在等待的指令；没有指令等待的包是门锁主动推送的门磁状态。
 */
class BluetoothReplyerCallback {
	private final static String TAG = BluetoothReplyerCallback.class.getSimpleName();
	/**
	 * One shared instance, so the sending thread and the GATT receiver see the same waiting task.
	 */
	private static BluetoothReplyerCallback instance;

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic ch_write;
	private IBroadcastCallback doorContactCallback;
	private NjalMonitorWaitTask waiting;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public final Receiver receiver = new Receiver();

	private BluetoothReplyerCallback() {
	}

	public static synchronized BluetoothReplyerCallback getInstance() {
		if (instance == null) {
			instance = new BluetoothReplyerCallback();
		}
		return instance;
	}

	public synchronized void setChars(BluetoothGatt gatt, BluetoothGattCharacteristic notify, BluetoothGattCharacteristic write) {
		this.gatt = gatt;
		this.ch_write = write;
		received.reset();
	}

	public synchronized void setDoorContactCallback(IBroadcastCallback callback) {
		this.doorContactCallback = callback;
	}

	/**
	 * 发送指令包，其应答交给 task
	 */
	public synchronized void send(NjalMonitorWaitTask task) {
		waiting = task;
		// Old bytes are dropped, so a partial earlier reply is not joined to this command's
		// answer.
		received.reset();
		// Without a channel the task stays registered, but nothing is written.
		if (ch_write == null) {
			Logger.w(TAG, "蓝牙未连接，指令未发送");
			return;
		}
		ch_write.setValue(task.getCmd().toBytes());
		gatt.writeCharacteristic(ch_write);
	}

	/**
	 * task 不再等待应答
	 */
	public synchronized void release(NjalMonitorWaitTask task) {
		// A release from an earlier command cannot clear a newer one's registration.
		if (waiting == task) {
			waiting = null;
		}
	}

	class Receiver {
		public void onReceive(BluetoothGattCharacteristic characteristic) {
			NjalPackage pkg;
			NjalMonitorWaitTask task;
			IBroadcastCallback push;
			synchronized (BluetoothReplyerCallback.this) {
				byte[] value = characteristic.getValue();
				received.write(value, 0, value.length);
				byte[] all = received.toByteArray();
				// 包头：指令码1字节 + 数据长度2字节，包尾：校验1字节
				if (all.length < 3 || all.length < DataHandle.byte22int(DataHandle.subBytes(all, 1, 2)) + 4) {
					return;
				}
				received.reset();
				pkg = NjalPackage.newPackage(all);
				task = waiting;
				// Taking the task clears it, so each reply reaches one command only.
				waiting = null;
				push = doorContactCallback;
			}
			if (task != null) {
				task.pruduct(pkg);
			} else if (push != null) {
				push.callback(pkg);
			}
		}
	}
}
