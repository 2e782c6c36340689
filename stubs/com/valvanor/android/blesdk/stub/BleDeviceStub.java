/*
 * Stand-in for the BLE device (a lock board or a key) under Robolectric. It is no device and
 * knows no command: its owner (a test, the example) tells it, in order, what it answers to each
 * command the SDK writes, computed from that command's data, or that it stays silent.
 */
package com.valvanor.android.blesdk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The BLE peripheral at one address: a service with a notify and a write characteristic. It
 * answers from its own thread, in notifications of at most 20 bytes, each package framed as
 * [code][length, 2 bytes][data][xor of the data].
 */
public class BleDeviceStub {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final Queue<Function<byte[], byte[]>> answers = new ArrayDeque<>();
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ble-device-stub");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback central;
    private BluetoothGattCharacteristic notify;

    /** Switches the host's adapter on, lets the app connect, and waits at {@code address}. */
    public BleDeviceStub(Context context, String address) {
        this.address = address;
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        ShadowBluetoothDevice device = shadowOf(manager.getAdapter().getRemoteDevice(address));
        device.setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        central = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                central.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                central.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                central.onCharacteristicWrite(g, c, status);
                if (!shadow.isClosed() && shadow.isConnected()) {
                    onCommand(c.getValue().clone());
                }
            }
        });
        gatt = newGatt;
        // connectGatt has not returned yet: report the connection once it has
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private void onCommand(byte[] frame) {
        received.add(frame);
        Function<byte[], byte[]> answer;
        synchronized (answers) {
            answer = answers.poll();
        }
        if (answer == null) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
        radio.execute(() -> {
            byte[] reply = answer.apply(data);
            if (reply != null) {
                send(frame(frame[0], reply));
            }
        });
    }

    /** What the device answers to the next command not yet answered: the answer's data, or null for silence. */
    public BleDeviceStub answer(Function<byte[], byte[]> answer) {
        synchronized (answers) {
            answers.add(answer);
        }
        return this;
    }

    /** Sends a package (or any bytes) unasked, such as the door-contact push. */
    public void push(byte[] frame) {
        radio.execute(() -> send(frame));
    }

    /** The device drops the link. */
    public void dropLink() {
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    /** Every package the SDK wrote, in order. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static byte[] frame(int code, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) code;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        for (byte b : data) {
            frame[frame.length - 1] ^= b;
        }
        return frame;
    }

    private void send(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            central.onCharacteristicChanged(gatt, notify);
        }
    }
}
