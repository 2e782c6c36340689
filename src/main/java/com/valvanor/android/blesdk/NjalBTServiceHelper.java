/*
 * Manages a single BLE GATT connection for the SDK. A lazily created shared instance gets the
 * Bluetooth adapter and connects to a device by address. It then discovers services, picks a
 * notify channel and a write channel by their exact property flags, and hands them to
 * BluetoothReplyerCallback. GATT events enter through mGattCallback and are forwarded to
 * mConnectionStateChange, mServicesDiscovered and mCharacteristicChanged. Connection results go
 * out as broadcasts limited to this app's package, and the instance's own receiver turns them into
 * OnConnectListener calls. envoke blocks a caller on this object's monitor until product() or the
 * timeout; disconnect unregisters the receiver, closes the GATT and clears the shared instance, so
 * the next getInstance builds and registers a new one.
 */
package com.valvanor.android.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.valsanor.blesdk.BleBaseNjalBluetooth;
import cn.valsanor.blesdk.OnConnectListener;
import cn.valsanor.libbt.u.Logger;

import java.util.concurrent.TimeoutException;

/**
 * 蓝牙通讯服务，负责蓝牙的连接、服务发现、断开以及状态广播。
 */
class NjalBTServiceHelper {
    private final static String TAG = NjalBTServiceHelper.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothReplyerCallback replyer;
    private BluetoothGattCharacteristic ch_notify;
    private BluetoothGattCharacteristic ch_write;
    /**
     * Null means no GATT client exists yet: connect() then calls connectGatt, otherwise it reuses
     * this client; close() sets it back to null.
     */
    public BluetoothGatt mBluetoothGatt;

    private BluetoothDevice mDevice;
    /**
     * Values stored in mConnectState; 0, set by connect(), means not decided yet, and envoke
     * treats that as a timeout.
     */
    public static final int CODE_MSG_BT_CONNECTED = 111;
    public static final int CODE_MSG_BT_CONNECTING = 211;
    public static final int CODE_MSG_BT_DISCONNECTED = 311;
    public int mConnectState = 0;
    /**
     * Replaced on every getInstance call; used for broadcasts, the Bluetooth system service and
     * the enable-request activity.
     */
    public Context context;

    private NjalBTServiceHelper() {
        mBluetoothGatt = null;
    }

    private BluetoothManager mBluetoothManager;
    /**
     * Set to null by close(), which forces getInstance to build and register a new instance next
     * time.
     */
    private static NjalBTServiceHelper njalBTService = null;

    /**
     * Double-checked creation under the class lock; the receiver is registered on the application
     * context only when a new instance is built, and as not exported on Android 13 and later. Even
     * for an existing instance, each call swaps in the given context and runs initialize() again.
     */
    public static NjalBTServiceHelper getInstance(Context context) {
        if (njalBTService == null) {
            synchronized (NjalBTServiceHelper.class) {
                if (njalBTService == null) {
                    njalBTService = new NjalBTServiceHelper();
                    //每个实例只在应用上注册一次，只收本应用的广播
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.getApplicationContext().registerReceiver(njalBTService.NjalBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        context.getApplicationContext().registerReceiver(njalBTService.NjalBroadcastReceiver, makeGattUpdateIntentFilter());
                    }
                }
            }
        }
        njalBTService.context = context;
        njalBTService.initialize();
        return njalBTService;
    }

    /**
     * 当蓝牙服务连接成功，开始执行初始化操作。
     * 主要是，找到通知和写入通道并开通通知。其次，回传数据的onchange,交给replyer处理。
     *
     * @param gatt
     * @param status
     */
    public void mServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // 成功连接服务
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // 遍历连接服务的所有特征
            for (final BluetoothGattService service : gatt.getServices()) {
                // 按特征属性选择通知和写入通道
                for (final BluetoothGattCharacteristic characteristic : service
                        .getCharacteristics()) {
                    if (characteristic == null) {
                        continue;
                    }
                    // Properties are compared with ==, so a characteristic with any extra or
                    // missing flag matches none of these four shapes.
                    if (characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        ch_notify = characteristic;
                        // discoveryState toggles between 0 and 1: the first single-role match sets
                        // 1 and is logged, and the second sets 0 and leaves this service's loop
                        // without logging. Example: notify-only then write-only fills ch_notify,
                        // then ch_write, then breaks. The field is not reset here, so its value
                        // carries into later services and later discoveries.
                        if (discoveryState == 0) {
                            discoveryState = 1;
                        } else if (discoveryState == 1) {
                            discoveryState = 0;
                            break;
                        }
                        logService(service, characteristic, characteristic.getProperties(), 1);
                    }
                    if (characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                        ch_write = characteristic;
                        if (discoveryState == 0) {
                            discoveryState = 1;
                        } else if (discoveryState == 1) {
                            discoveryState = 0;
                            break;
                        }
                        logService(service, characteristic, characteristic.getProperties(), 2);
                    }
                    //同一个特征既可通知又可写入时，读写共用这一个通道
                    if (characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ)) {
                        // A characteristic that can both notify and be written fills both channels
                        // at once; break only leaves this service's characteristics, so a later
                        // service can still overwrite the channels.
                        gatt.setCharacteristicNotification(characteristic, true);
                        ch_notify = characteristic;
                        ch_write = characteristic;
                        logService(service, characteristic, characteristic.getProperties(), 3);
                        break;
                    }

                    if (characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ)) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        ch_notify = characteristic;
                        ch_write = characteristic;
                        logService(service, characteristic, characteristic.getProperties(), 4);
                        break;
                    }
                }
            }
            // Without both channels the link is reported as disconnected and replyer is left
            // unchanged.
            if (ch_notify == null || ch_write == null) {
                sendBroadcast(ACTION_GATT_DISCONNECTED);
                return;
            }
            // Gives the replyer the GATT client and both channels; door-contact packages it
            // reports are turned into DOORCONTACT_CALLBACK_ACTION broadcasts.
            replyer = BluetoothReplyerCallback.getInstance();
            replyer.setChars(gatt, ch_notify, ch_write);
            replyer.setDoorContactCallback(new IBroadcastCallback() {
                @Override
                public void callback(NjalPackage obj) {
                    if (obj != null) {
                        byte[] dt = obj.getData();
                        broadcastUpdate(BleBaseNjalBluetooth.DOORCONTACT_CALLBACK_ACTION, dt);
                    }
                }
            });
            Logger.v(TAG, "成功获取读写服务,蓝牙通讯连接成功。开始通知...");
            try {
                // Blocks the calling thread for 500 ms before the state becomes connected and the
                // connected broadcast is sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The state is set before the broadcast, so envoke and listeners see
            // CODE_MSG_BT_CONNECTED.
            mConnectState = CODE_MSG_BT_CONNECTED;
            sendBroadcast(ACTION_GATT_CONNECTED);
        } else {
            sendBroadcast(ACTION_GATT_DISCONNECTED);
        }
    }

    //发送蓝牙状态的广播消息
    private void sendBroadcast(String what) {
        final Intent intent = new Intent(what);
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void broadcastUpdate(String what, byte[] dt) {
        final Intent intent = new Intent(what);
        intent.setPackage(context.getPackageName());
        // Only a one-byte payload is broadcast. The high nibble is the door flag and the low
        // nibble is the contact flag, each true only if it equals exactly 1: 0x10 gives door true,
        // contact false; 0x11 gives both true; 0x20 gives door false.
        if (dt != null && dt.length == 1) {
            intent.putExtra(BleBaseNjalBluetooth.DOORCONTACT_EXTRA_INDEX_DOOR, (getHigh4(dt[0]) == 1));
            intent.putExtra(BleBaseNjalBluetooth.DOORCONTACT_EXTRA_INDEX_CONTACT, (getLow4(dt[0]) == 1));
            context.sendBroadcast(intent);
        }
    }

    /**
     * Set by connect() and disconnect() and read by the broadcast receiver, so it must be non-null
     * when a connection broadcast arrives.
     */
    private OnConnectListener mlistener;

    /**
     * 连接状态发生变化时所执行的操作
     *
     * @param gatt
     * @param status
     * @param newState
     */
    public void mConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                // The channels are cleared and the state is marked disconnected. With a listener
                // set, the full disconnect also unregisters the receiver, closes the GATT and
                // clears the shared instance.
                ch_notify = null;
                ch_write = null;
                mConnectState = NjalBTServiceHelper.CODE_MSG_BT_DISCONNECTED;
                if (mlistener != null) {
                    disconnect(mlistener);
                }
                break;
            case BluetoothProfile.STATE_CONNECTED:
                //连接上了，就去获取服务。
                mBluetoothGatt.discoverServices();
                break;
            default:
                break;
        }
    }

    /**
     * @param gatt:           回传通道
     * @param characteristic: 回传数据
     */
    public void mCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // replyer is assigned only after a successful service discovery, so notifications depend
        // on that step having run.
        replyer.receiver.onReceive(characteristic);
    }

    /**
     * 基于蓝牙的连接步骤：
     * <p>
     * 获取远程设备并建立GATT连接；已有连接时重新连接并发现服务。
     *
     * @param address
     * @throws Exception
     */
    public boolean connect(String address, OnConnectListener listener) throws Exception {
        // Resetting finish makes a later envoke wait again, and the state goes back to 0
        // (undecided). The return value is always false; the real outcome arrives through the
        // listener.
        mlistener = listener;
        finish = false;
        try {
            mConnectState = 0;
            mDevice = mBluetoothAdapter.getRemoteDevice(address);
            // A null device is only logged; the null dereference just below is caught and reported
            // as code 2.
            if (mDevice == null) {
                Logger.w(TAG, "Device not found.  Unable to connect.");
            }
            if (mBluetoothGatt == null) {
                // The first connection uses connectGatt with autoConnect false; later connections
                // reuse the client, reconnect it and request discovery right away.
                mBluetoothGatt = mDevice.connectGatt(context, false, mGattCallback);
            } else {
                mBluetoothGatt.connect();
                //发现服务
                mBluetoothGatt.discoverServices();
            }
        } catch (Exception e) {
            // Any failure in lookup or connect reports code 2 to the listener and is rethrown as a
            // plain Exception.
            listener.onConnect(2);
            Logger.e(TAG, "----------------------超时----------------");
            throw new Exception("操作超时");
        }
        return false;
    }

    /**
     * Set true by product() so envoke returns without waiting; reset by connect().
     */
    private boolean finish = false;
    /**
     * Wait limit for envoke, in milliseconds.
     */
    private int timeout = 9999;

    /**
     * Waits up to timeout ms unless product() has already run. Example: connect sets 0, discovery
     * sets 111, and product() wakes this method, which calls onConnect(111). If the state is still
     * 0 after the wait, it throws TimeoutException. When finish is already true it returns without
     * calling the listener.
     */
    public synchronized void envoke(OnConnectListener listener) throws InterruptedException, TimeoutException {
        if (!finish) {
            wait(timeout);
            //如果状态没有决断，则认为设备不在线。也就是超时了。
            if (mConnectState != 0) {
                listener.onConnect(mConnectState);
                return;
            }
            throw new TimeoutException();
        }
    }

    /**
     * 关闭连接，释放资源，并通知监听者已断开。
     *
     * @param listener
     */
    public void disconnect(OnConnectListener listener) {
        mlistener = listener;
        try {
            // unregisterReceiver throws if the receiver is not registered, for example on a second
            // disconnect; the catch lets close() still run.
            context.getApplicationContext().unregisterReceiver(NjalBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
        if (listener != null) {
            // mlistener is cleared before onDisConnect is called.
            mlistener = null;
            listener.onDisConnect();
        }
    }

    //关闭连接并释放资源
    private void close() {
        if (mBluetoothGatt != null) {
            Logger.w(TAG, "mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            ch_notify = null;
            ch_write = null;
            mConnectState = CODE_MSG_BT_DISCONNECTED;
        }
        // The shared instance is cleared even when no GATT client was open.
        njalBTService = null;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Always returns true.
     */
    private boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        // An adapter that is present and on is enabled again. A missing or disabled adapter starts
        // the system enable-request activity instead. The method returns true either way.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        } else {
            Logger.e(TAG, "Unable to obtain a BluetoothAdapter.");
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
        }

        return true;
    }

    private int discoveryState = 0;

    private void logService(BluetoothGattService service, BluetoothGattCharacteristic characteristic, int properties, int type) {
        Logger.v(TAG, "service:" + service.getUuid() + "---characteristic:" + characteristic.getUuid() + "----properties:"
                + properties + "----\u0368通道:" + type);
    }

    /**
     * Sets finish and wakes one thread waiting in envoke; later envoke calls return at once until
     * connect() resets finish.
     */
    public synchronized void product() {
        finish = true;
        notify();
    }

    private final BroadcastReceiver NjalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.v(TAG, "onReceive:" + action);
            // Maps the connected broadcast to RTCODE_SUCCESS and the disconnected broadcast to
            // code 2. ACTION_DATA_AVAILABLE is in the filter, but onReceive ignores it.
            if (action.equals(ACTION_GATT_CONNECTED)) {
                Logger.e(TAG, "--------------连接设备---------");
                mlistener.onConnect(OnConnectListener.RTCODE_SUCCESS);
            }
            if (action.equals(ACTION_GATT_DISCONNECTED)) {
                Logger.e(TAG, "--------------断开设备---------");
                mlistener.onConnect(2);
            }
        }
    };

    /**
     * Example: 0xA5 gives 0xA0 >> 4 = 10; masking first keeps the sign bits of a negative byte
     * out.
     */
    private int getHigh4(byte b) {
//            byte中的 高4位
        return (b & 0xf0) >> 4;
    }

    /**
     * Example: 0xA5 gives 5.
     */
    private int getLow4(byte b) {
//                byte中的 低4位
        return b & 0x0f;
    }

    // Implements callback methods for GATT events that the app cares about. For
    // example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Each GATT callback is forwarded unchanged to the matching public handler above.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            mCharacteristicChanged(gatt, characteristic);
        }
    };

    public static final String ACTION_DATA_AVAILABLE = "cn.orientinfo.nokey.ACTION_DATA_AVAILABLE";

    public static final String ACTION_GATT_CONNECTED = "cn.orientinfo.nokey.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "cn.orientinfo.nokey.ACTION_GATT_DISCONNECTED";

    /**
     * Used only when a new instance registers its receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
