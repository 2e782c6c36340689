/*
 * Runs the lock-board commands and the connection life cycle of the SDK singleton under
 * Robolectric, with BleDeviceStub answering each written package or staying silent. The tests
 * cover the state codes around connect and disconnect, and receiver registration across repeated
 * init and reconnect. They also cover the wait tasks that hold an answer for a written package,
 * and rejection of a bad checksum. Each lock command is checked for how it encrypts under ROOT or
 * COMM and how it decodes the answer. The door-contact test listens for the broadcast sent on an
 * unasked package.
 */
package com.valvanor.android.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valvanor.android.blesdk.stub.BleDeviceStub;

import cn.valsanor.blesdk.BleBaseNjalBluetooth;
import cn.valsanor.blesdk.OnConnectListener;
import cn.valsanor.libbt.u.Convert;
import cn.valsanor.libbt.m.InfoBind;
import cn.valsanor.libbt.m.InfoExecute;
import cn.valsanor.libbt.m.InfoLock;
import cn.valsanor.libbt.m.InfoLogBt;
import cn.valsanor.libbt.m.InfoNegotiation;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/**
 * The lock commands of BleBase.getInstance(), with the stand-in answering as a lock board.
 */
public class LockCommandsTest extends BleTestSupport {

    @Test
    public void initWantsAnEightByteRootKey() {
        BleBase sdk = BleBase.getInstance();
        // A five-byte root key must be refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> sdk.init(context, "short".getBytes()));
        // the default key is one of the hidden strings, which EncryptUtil does not decode
        assertThrows(RuntimeException.class, () -> sdk.initDefault(context));
    }

    @Test
    public void connectsReportsReadyAndDisconnects() {
        BleBase sdk = BleBase.getInstance();
        sdk.init(context, ROOT);
        // The state is 0x01 after init alone, 0x04 once connected, and 0x01 again after
        // disconnecting.
        assertEquals(0x01, sdk.getBleComState());
        connected();
        assertEquals(0x04, sdk.getBleComState());

        Got<Boolean> gone = new Got<>();
        sdk.bleDisConnect2(new OnConnectListener() {
            @Override
            public void onConnect(int code) {
            }

            @Override
            public void onDisConnect() {
                gone.set(true, true);
            }
        });
        // There is no await here, so onDisConnect must already have run when bleDisConnect2
        // returns.
        assertTrue(gone.ok);
        assertEquals(0x01, sdk.getBleComState());
    }

    @Test
    public void reconnectsWithoutInitAndHearsEachConnectOnce() {
        BleBase sdk = BleBase.getInstance();
        sdk.init(context, ROOT);
        // init is called twice on purpose, so the receiver count below also covers a repeated
        // init.
        sdk.init(context, ROOT);
        Got<Integer> first = link(sdk);
        // A null listener must be accepted.
        sdk.bleDisConnect2(null);
        // the disconnect dropped the helper that BleBase still holds
        Got<Integer> again = link(sdk);
        assertEquals(0x04, sdk.getBleComState());
        // settle gives any duplicate connect callback time to arrive before the calls are counted.
        settle();
        assertEquals(1, first.calls);
        assertEquals(1, again.calls);
        // the link's receiver, once, and for this app alone
        List<ShadowApplication.Wrapper> receivers = shadowOf((Application) context).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(NjalBTServiceHelper.ACTION_GATT_CONNECTED)).toList();
        assertEquals(1, receivers.size());
        // The flags are masked, so other flags set on the registration do not matter.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receivers.get(0).flags & Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void aWaitKeepsAnAnswerThatCameFirstAndTimesFromItsStart() throws Exception {
        // Neither wait task may read as timed out right after construction, which shows that
        // timing starts there.
        NjalMonitorWaitTask wait = new NjalMonitorWaitTask(new NjalPackage(0), BleBase.EXECUTE_TIME_OUT);
        assertFalse(wait.isTimeOut());
        assertFalse(new NjalSyncTask(new NjalPackage(0), 1000L).isTimeOut());
        NjalPackage answer = NjalPackage.newPackage(BleDeviceStub.frame(0, OK));
        // The answer is handed over before any callback exists. envokeCallback must still deliver
        // that same package instance.
        wait.pruduct(answer);
        Got<NjalPackage> got = new Got<>();
        wait.envokeCallback(pkg -> got.set(true, pkg));
        assertSame(answer, got.value);
    }

    @Test
    public void aDroppedLinkReadsAsFree() {
        BleBase sdk = connected();
        // dropLink reports the disconnection through the main looper, so the state is polled
        // rather than read once.
        device.dropLink();
        await(() -> sdk.getBleComState() == 0x01);
    }

    @Test
    public void readsTheLockBoard() {
        BleBase sdk = connected();
        // The argument 0x21 is expected to read as door 2 and contact 1, and the test expects the
        // answer's other fields decoded as asserted below.
        device.answer(d -> lockInfo(1, 0x21, 8));
        Got<InfoLock> got = new Got<>();
        sdk.readLock(got::set);
        InfoLock lock = got.await();
        assertTrue(got.ok);
        assertEquals("0123-4567-89ab-cdef01-23456789-abcdef", lock.imei);
        assertTrue(lock.isSetup);
        assertEquals(2, lock.door);
        assertEquals(1, lock.contact);
        assertEquals("2026-12-16 10:20:30", lock.date);
        assertEquals(8, lock.hardware);
        assertEquals(3, lock.soft);
        assertEquals(1, lock.area);
        // Without a mark in the answer, biaoshi reads 无.
        assertEquals("无", lock.biaoshi);

        // copyOf pads the answer with zeros to 56 bytes, and the 12 bytes at offset 44 then carry
        // the mark read into biaoshi.
        byte[] marked = Arrays.copyOf(lockInfo(0, 0x12, 8), 56);
        System.arraycopy("LOCK-0000042".getBytes(), 0, marked, 44, 12);
        device.answer(d -> marked);
        Got<InfoLock> second = new Got<>();
        sdk.readLock(second::set);
        assertEquals("LOCK-0000042", second.await().biaoshi);
        assertFalse(second.value.isSetup);
    }

    @Test
    public void aPackageFailingItsXorIsReportedOnce() {
        BleBase sdk = connected();
        // The queued answer stays silent, so the pushed frame is the only reply.
        device.answer(d -> null);
        Got<InfoLock> got = new Got<>();
        sdk.readLock(got::set);
        await(() -> device.received().size() == 1);
        byte[] bad = BleDeviceStub.frame(0, lockInfo(1, 0x21, 8));
        // Flipping bits in the trailing xor byte makes the checksum disagree with the data.
        bad[bad.length - 1] ^= 0x55;
        device.push(bad);
        got.await();
        // The test waits before counting, so any later second report for the same command would
        // show up in calls.
        afterSilence(1);
        assertFalse(got.ok);
        assertEquals(1, got.calls);
    }

    @Test
    public void negotiatesTheCommunicationKey() {
        BleBase sdk = connected();
        byte[] secret = "ABCD1234".getBytes();
        device.answer(d -> negotiate(d, secret));
        Got<InfoNegotiation> got = new Got<>();
        sdk.negotiationBT(got::set, secret);
        assertEquals(1, got.await().code);
        assertArrayEquals(COMM, got.value.communicationKey);
    }

    @Test
    public void aLockWithAnotherKeyStaysSilentAndTheTimeoutReports() {
        BleBase sdk = connected();
        // The device answers as if its secret were OTHERKEY while the SDK uses ABCD1234. Only a
        // failed report with no communication key may follow.
        device.answer(d -> negotiate(d, "OTHERKEY".getBytes()));
        Got<InfoNegotiation> got = new Got<>();
        sdk.negotiationBT(got::set, "ABCD1234".getBytes());
        afterSilence(1);
        assertFalse(got.ok);
        assertNull(got.value.communicationKey);
    }

    /** A lock board being set up: it takes the key after the imei, under the root key. */
    private byte[][] setupAnswer(Got<InfoBind> got, BleBase sdk, boolean withAccountKey) {
        // Two slots filled on the device thread: the 16 imei bytes, and the 8 key bytes that
        // follow them in the plain package.
        byte[][] stored = new byte[2][];
        device.answer(d -> {
            byte[] plain = rc4(d, ROOT);
            stored[0] = Arrays.copyOf(plain, 16);
            stored[1] = Arrays.copyOfRange(plain, 16, 24);
            return rc4(OK, ROOT);
        });
        if (withAccountKey) {
            sdk.setupLock(got::set, LOCK_CODE, "ABCD1234", "front door");
        } else {
            // An empty key makes the SDK generate one, which the device must store and the
            // callback must report.
            sdk.setupLock(got::set, LOCK_CODE, new byte[0]);
        }
        got.await();
        return stored;
    }

    @Test
    public void setsUpTheLockWithARandomKey() {
        Got<InfoBind> got = new Got<>();
        byte[][] stored = setupAnswer(got, connected(), false);
        assertTrue(got.ok);
        assertEquals(1, got.value.code);
        assertEquals(LOCK_CODE, got.value.imei);
        assertArrayEquals(hex(LOCK_CODE), stored[0]);
        assertArrayEquals(stored[1], got.value.pwd);
    }

    @Test
    public void setsUpTheLockWithTheAccountKey() {
        Got<InfoBind> got = new Got<>();
        byte[][] stored = setupAnswer(got, connected(), true);
        assertEquals(1, got.value.code);
        assertArrayEquals("ABCD1234".getBytes(), stored[1]);
        assertArrayEquals("ABCD1234".getBytes(), got.value.pwd);
    }

    @Test
    public void syncsTheLockClockInBcd() throws Exception {
        BleBase sdk = connected();
        device.answer(d -> rc4(OK, COMM)).answer(d -> rc4(OK, COMM));
        Got<InfoExecute> now = new Got<>();
        // Truncated to whole seconds, because the clock is written with second precision and the
        // value read back can equal the truncated start.
        long before = System.currentTimeMillis() / 1000 * 1000;
        sdk.syncLock(now::set, COMM);
        assertEquals(1, now.await().code);
        SimpleDateFormat bcd = new SimpleDateFormat("yyyyMMddHHmmss");
        // The seven written bytes are BCD, so printed as hex they are the yyyyMMddHHmmss digits,
        // and parsing them gives the time sent.
        long clock = bcd.parse(Convert.bytesToHexString(rc4(sent().get(0), COMM))).getTime();
        assertTrue(clock >= before && clock <= System.currentTimeMillis());

        Date date = bcd.parse("20270301080910");
        Got<InfoExecute> given = new Got<>();
        sdk.syncLock2(given::set, COMM, date);
        assertEquals(1, given.await().code);
        assertArrayEquals(hex("20270301080910"), rc4(sent().get(1), COMM));
    }

    @Test
    public void opensAndClearsTheLock() {
        BleBase sdk = connected();
        // openLock must send no data; any other package goes unanswered.
        device.answer(d -> d.length == 0 ? rc4(OK, COMM) : null);
        Got<InfoExecute> open = new Got<>();
        sdk.openLock(open::set, COMM);
        assertTrue(open.await() != null && open.ok);
        assertEquals(1, open.value.code);

        // clearLock must write ROOT encrypted under ROOT; only then does the device answer.
        device.answer(d -> Arrays.equals(rc4(d, ROOT), ROOT) ? rc4(OK, ROOT) : null);
        Got<InfoExecute> clear = new Got<>();
        sdk.clearLock(clear::set);
        assertEquals(1, clear.await().code);
        assertTrue(clear.ok);
    }

    @Test
    public void readsTheLockLogOfSevenBytes() {
        BleBase sdk = connected();
        // The first answer has six BCD time bytes plus a type byte. The second has only the six,
        // and readLog must fail on it and leave time null.
        device.answer(d -> hex("26121610203002")).answer(d -> hex("261216102030"));
        Got<InfoLogBt> got = new Got<>();
        sdk.readLog(got::set);
        assertEquals("2026-12-16 10:20:30", got.await().time);
        assertEquals(2, got.value.type);
        assertTrue(got.ok);

        Got<InfoLogBt> shorter = new Got<>();
        sdk.readLog(shorter::set);
        shorter.await();
        assertFalse(shorter.ok);
        assertNull(shorter.value.time);
    }

    @Test
    public void broadcastsTheDoorContactPush() {
        connected();
        Got<Intent> got = new Got<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.set(true, intent);
            }
        }, new IntentFilter(BleBaseNjalBluetooth.DOORCONTACT_CALLBACK_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // An unasked frame with code 0 and data 0x10 must raise the door-contact broadcast with
        // door true and contact false.
        device.push(BleDeviceStub.frame(0, new byte[]{0x10}));
        Intent intent = got.await();
        // The broadcast is addressed to this app's own package.
        assertEquals(context.getPackageName(), intent.getPackage());
        assertTrue(intent.getBooleanExtra(BleBaseNjalBluetooth.DOORCONTACT_EXTRA_INDEX_DOOR, false));
        assertFalse(intent.getBooleanExtra(BleBaseNjalBluetooth.DOORCONTACT_EXTRA_INDEX_CONTACT, true));
    }
}
