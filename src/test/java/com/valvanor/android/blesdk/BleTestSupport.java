package com.valvanor.android.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.valvanor.android.blesdk.stub.BleDeviceStub;

import cn.valsanor.blesdk.OnConnectListener;
import cn.valsanor.libbt.u.Convert;
import cn.valsanor.libbt.u.RC4;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A device stand-in at one address, the SDK's link to it, and the clock the tests run on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestSupport {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final byte[] ROOT = "njal2016".getBytes();
    static final byte[] COMM = hex("0102030405060708");
    static final String LOCK_CODE = "0123456789ABCDEF0123456789ABCDEF";
    static final byte[] OK = {1};

    Context context;
    BleDeviceStub device;

    @Before
    public void placeDevice() {
        context = RuntimeEnvironment.getApplication();
        device = new BleDeviceStub(context, ADDRESS);
    }

    @After
    public void dropSdkLink() {
        // let a command still waiting for its answer give up before the next test
        synchronized (BroadcastCallbackTask.class) {
            if (BleBase.helper != null) {
                BleBase.helper.disconnect(null);
            }
        }
    }

    BluetoothDevice remote() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDRESS);
    }

    /** BleBase.getInstance(), initialised with the root key and connected to the device. */
    BleBase connected() {
        BleBase sdk = BleBase.getInstance();
        sdk.init(context, ROOT);
        link(sdk);
        return sdk;
    }

    /** bleConnect2 to the device, without init; the listener's onConnect calls. */
    Got<Integer> link(BleBase sdk) {
        Got<Integer> code = new Got<>();
        sdk.bleConnect2(remote(), new OnConnectListener() {
            @Override
            public void onConnect(int rtcode) {
                code.set(true, rtcode);
            }

            @Override
            public void onDisConnect() {
            }
        });
        assertEquals(OnConnectListener.RTCODE_SUCCESS, (int) code.await());
        return code;
    }

    /** Runs the main looper, its clock no faster than the real one, until done. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the device to receive its n-th package, then moves the clock past every timeout. */
    void afterSilence(int packages) {
        await(() -> device.received().size() >= packages);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    /** Gives a command that must not follow the time to be posted and sent, so that its absence shows. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The data of each package the device received. */
    List<byte[]> sent() {
        return device.received().stream().map(f -> Arrays.copyOfRange(f, 3, f.length - 1)).toList();
    }

    static byte[] hex(String s) {
        return Convert.hexStringToBytes(s);
    }

    static byte[] rc4(byte[] data, byte[] key) {
        return RC4.HloveyRC4(data, key);
    }

    static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    /** What a lock board reports: imei, set-up flag, bolt and sensor nibbles, clock, versions, area. */
    static byte[] lockInfo(int setup, int berth, int hardware) {
        return join(hex(LOCK_CODE), new byte[]{(byte) setup, (byte) berth}, hex("20261216102030"),
                new byte[]{(byte) hardware, 3, 1});
    }

    /** A lock board that knows the key answers the 16 zero bytes with its communication key. */
    static byte[] negotiate(byte[] data, byte[] lockKey) {
        return Arrays.equals(rc4(data, lockKey), new byte[16]) ? join(COMM, new byte[8]) : null;
    }

    /** One callback's outcome. */
    static class Got<T> {
        volatile Boolean ok;
        volatile T value;
        volatile int calls;

        synchronized void set(boolean ok, T value) {
            this.value = value;
            this.ok = ok;
            calls++;
        }

        T await() {
            BleTestSupport.await(() -> ok != null);
            return value;
        }
    }
}
