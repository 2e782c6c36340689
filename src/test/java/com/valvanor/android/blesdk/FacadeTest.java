/*
 * Drives the lock facade end to end. A reflection proxy stores each callback's result under its
 * method name, and result() runs the main looper until that name appears. Each test queues the
 * device's answers, one function per package received, then checks the callback, the packages sent
 * and the stored log. Connecting always accounts for the first two packages.
 */
package com.valvanor.android.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.Door;
import cc.valsanor.blesdk.bean.DoorSensor;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.LogType;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.blesdk.bean.SpringBolt;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * The lock facade, new BleBase(callback), with the stand-in answering as a lock board.
 */
public class FacadeTest extends BleTestSupport {
    /**
     * The same bytes as the secretlock text passed to bleConnect; a set-up lock negotiates with
     * them.
     */
    private static final byte[] SECRET = "ABCD1234".getBytes();
    /**
     * Fixed when the class loads, giving a window of an hour on each side of the tests' own time.
     */
    private static final Date HOUR_AGO = new Date(System.currentTimeMillis() - 3600 * 1000L);
    private static final Date IN_AN_HOUR = new Date(System.currentTimeMillis() + 3600 * 1000L);

    private final Map<String, ResultBean<?>> results = new ConcurrentHashMap<>();
    private final BleBase facade = new BleBase((SdkMethodInterCallBack) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{SdkMethodInterCallBack.class}, (proxy, method, args) -> {
                results.put(method.getName(), (ResultBean<?>) args[0]);
                return null;
            }));

    @SuppressWarnings("unchecked")
    private <T> ResultBean<T> result(String callBack) {
        // Removing the entry makes the next call for the same callback wait for a fresh result.
        await(() -> results.containsKey(callBack));
        return (ResultBean<T>) results.remove(callBack);
    }

    /** bleConnect to a lock that reports info and answers the negotiation as given. */
    private ResultBean<?> connect(byte[] info, Function<byte[], byte[]> negotiation) {
        // The first package gets the board info. The second goes to the negotiation function,
        // whose null leaves the package unanswered.
        device.answer(d -> info).answer(negotiation);
        facade.bleConnect(remote(), context, "", "ABCD1234", "user-7", false);
        return result("bleConnectCallBack");
    }

    private void connectSetUp() {
        assertTrue(connect(lockInfo(1, 0x11, 8), d -> negotiate(d, SECRET)).isRet());
    }

    @Test
    public void connectsToASetUpLock() {
        ResultBean<?> connected = connect(lockInfo(1, 0x11, 8), d -> negotiate(d, SECRET));
        assertTrue(connected.isRet());
        assertEquals("bleConnectSuccess", connected.getMsg());
        // Hardware version 8 selects ENCRYPT_TYPE 1; connectsToOlderHardware shows that version 7
        // selects 0.
        assertEquals(1, BleBase.ENCRYPT_TYPE);
    }

    @Test
    public void connectsToANewLockWithTheRootKey() {
        // A lock with set-up flag 0 is negotiated with ROOT instead of the secret.
        assertTrue(connect(lockInfo(0, 0x11, 8), d -> negotiate(d, ROOT)).isRet());
    }

    @Test
    public void connectsToOlderHardware() {
        assertTrue(connect(lockInfo(1, 0x11, 7), d -> negotiate(d, SECRET)).isRet());
        assertEquals(0, BleBase.ENCRYPT_TYPE);
    }

    @Test
    public void aWrongSecretClearsTheLock() {
        // The third answer accepts only ROOT encrypted under ROOT, and confirms with OK under
        // ROOT.
        device.answer(d -> lockInfo(1, 0x11, 8))
                .answer(d -> negotiate(d, "OTHERKEY".getBytes()))
                .answer(d -> Arrays.equals(rc4(d, ROOT), ROOT) ? rc4(OK, ROOT) : null);
        facade.bleConnect(remote(), context, "", "ABCD1234", "user-7", false);
        // The negotiation gets no answer, so the clock is moved past the timeout after the second
        // package, which lets the reset package go out.
        afterSilence(2);
        ResultBean<?> connected = result("bleConnectCallBack");
        assertFalse(connected.isRet());
        assertEquals("该门锁密钥错误,已重置密钥 , 请断开重新连接..", connected.getMsg());
        // Info, the failed negotiation and the reset make three packages, and the callback reports
        // failure with the reset message.
        assertEquals(3, device.received().size());
    }

    @Test
    public void disconnects() {
        connectSetUp();
        facade.disConnect();
        assertTrue(result("disConnectCallBack").isRet());
        assertNull(BleBase.helper.mBluetoothGatt);
    }

    @Test
    public void readsLockCodeInfoAndState() {
        connectSetUp();
        // One answer per read below, in order: code, info, and two states with different bolt and
        // sensor bytes.
        device.answer(d -> lockInfo(1, 0x11, 8)).answer(d -> lockInfo(1, 0x11, 8))
                .answer(d -> lockInfo(1, 0x22, 8)).answer(d -> lockInfo(1, 0x12, 8));
        facade.getLockCode();
        assertEquals(LOCK_CODE, result("getLockCodeCallBack").getObj());

        facade.getBleInfo();
        BleInfoEntity info = this.<BleInfoEntity>result("getBleInfoCallBack").getObj();
        // The clock comes from the board's 20261216102030 bytes. The versions are hardware byte 8
        // and the byte after it, 3, as decimal text.
        assertEquals("2026-12-16 10:20:30", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(info.getClock()));
        assertEquals("8", info.getHardwareVersion());
        assertEquals("3", info.getFirmwareVersion());

        facade.getLockState();
        LockStateEntity open = this.<LockStateEntity>result("getLockStateCallBack").getObj();
        assertEquals(SpringBolt.POPUP, open.getSpringBoltStat());
        assertEquals(DoorSensor.OFF, open.getDoorSensorStat());
        assertEquals(Door.OPEN, open.getDoorStat());
        facade.getLockState();
        LockStateEntity unlocked = this.<LockStateEntity>result("getLockStateCallBack").getObj();
        assertEquals(SpringBolt.RETRACTION, unlocked.getSpringBoltStat());
        assertEquals(Door.UNLOCK, unlocked.getDoorStat());
    }

    @Test
    public void setsTheLockClock() throws Exception {
        connectSetUp();
        device.answer(d -> rc4(OK, COMM));
        facade.setBleClock(new SimpleDateFormat("yyyyMMddHHmmss").parse("20270301080910"));
        assertTrue(result("setBleClockCallBack").isRet());
        // Index 2 is the first package after connecting. Its data decrypts under COMM to the
        // date's digits, packed two per byte.
        assertArrayEquals(hex("20270301080910"), rc4(sent().get(2), COMM));
    }

    /** The lock takes its code and the secret after it, under the root key. */
    private byte[] setUp(byte[] data) {
        byte[] plain = rc4(data, ROOT);
        return Arrays.equals(plain, join(hex(LOCK_CODE), SECRET)) ? rc4(OK, ROOT) : null;
    }

    @Test
    public void initialisesTheLockCode() {
        connectSetUp();
        // A short code such as "0123" is refused before anything is sent: the device still holds
        // only the two connect packages.
        facade.initLockCode("0123");
        ResultBean<String> refused = result("initLockCodeCallBack");
        assertFalse(refused.isRet());
        assertEquals(2, device.received().size());

        // A lock that is not set up gets info, then the set-up package, and the callback returns
        // the code.
        device.answer(d -> lockInfo(0, 0x11, 8)).answer(this::setUp);
        facade.initLockCode(LOCK_CODE);
        ResultBean<String> fresh = result("initLockCodeCallBack");
        assertTrue(fresh.isRet());
        assertEquals(LOCK_CODE, fresh.getObj());

        // A lock already set up is first reset with ROOT under ROOT, then set up. That is three
        // more packages, 2 + 2 + 3 = 7 in all.
        device.answer(d -> lockInfo(1, 0x11, 8))
                .answer(d -> Arrays.equals(rc4(d, ROOT), ROOT) ? rc4(OK, ROOT) : null)
                .answer(this::setUp);
        facade.initLockCode(LOCK_CODE);
        assertTrue(result("initLockCodeCallBack").isRet());
        assertEquals(7, device.received().size());
    }

    @Test
    public void opensTheLockAndLogsEachTry() {
        connectSetUp();
        // Answers for two opens: info plus OK only for a package with empty data, then info plus
        // no answer.
        device.answer(d -> lockInfo(1, 0x11, 8)).answer(d -> d.length == 0 ? rc4(OK, COMM) : null)
                .answer(d -> lockInfo(1, 0x11, 8)).answer(d -> null);
        // A lower-case code still matches the board's code.
        facade.openLock(LOCK_CODE.toLowerCase(), HOUR_AGO, IN_AN_HOUR);
        assertTrue(result("openLockCallBack").isRet());
        facade.openLock(LOCK_CODE, HOUR_AGO, IN_AN_HOUR);
        // Six packages: two to connect and two per open. The clock then passes the timeout, so the
        // second open fails.
        afterSilence(6);
        assertFalse(result("openLockCallBack").isRet());

        facade.readLog();
        List<LogEntity> logs = this.<List<LogEntity>>result("readLogCallBack").getObj();
        // Both tries are logged in order: the answered one as a success, the unanswered one as a
        // failure.
        assertEquals(2, logs.size());
        for (LogEntity log : logs) {
            assertEquals(LOCK_CODE, log.getLockId().toUpperCase());
            assertEquals("user-7", log.getUserId());
            assertEquals(LogType.BLE, log.getLogType());
            assertTrue(Math.abs(log.getActionDate().getTime() - System.currentTimeMillis()) < 60000);
        }
        assertTrue(logs.get(0).isSuccess());
        assertFalse(logs.get(1).isSuccess());
        // the rows were read through a cursor that is closed again
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> String.valueOf(e.getMessage()).contains("CursorWindow")));
        // A second readLog right after reports failure.
        facade.readLog();
        assertFalse(result("readLogCallBack").isRet());
    }

    @Test
    public void refusesToOpenTheWrongLockOutsideTheWindowOrNotSetUp() {
        connectSetUp();
        // One info answer for each of three refused opens: the wrong code, the future window, and
        // the lock not set up.
        device.answer(d -> lockInfo(1, 0x11, 8)).answer(d -> lockInfo(1, 0x11, 8)).answer(d -> lockInfo(0, 0x11, 8));
        facade.openLock("FFFF" + LOCK_CODE.substring(4), HOUR_AGO, IN_AN_HOUR);
        assertEquals("锁具Id不一致", result("openLockCallBack").getMsg());
        facade.openLock(LOCK_CODE, IN_AN_HOUR, new Date(IN_AN_HOUR.getTime() + 1000));
        assertEquals("时间不在范围内", result("openLockCallBack").getMsg());
        facade.openLock(LOCK_CODE, HOUR_AGO, IN_AN_HOUR);
        assertEquals("该锁具未安装", result("openLockCallBack").getMsg());
        // settle gives any unwanted command time to be sent. Five packages means each refusal sent
        // only its info read.
        settle();
        assertEquals(5, device.received().size());
        // readLog reports failure when only refused opens came before it.
        facade.readLog();
        assertFalse(result("readLogCallBack").isRet());
    }

    @Test
    public void removesTheLog() {
        connectSetUp();
        device.answer(d -> lockInfo(1, 0x11, 8)).answer(d -> rc4(OK, COMM));
        facade.openLock(LOCK_CODE, HOUR_AGO, IN_AN_HOUR);
        assertTrue(result("openLockCallBack").isRet());
        // After removeLog, a readLog reports failure even though an open succeeded.
        facade.removeLog();
        assertTrue(result("removeLogCallBack").isRet());
        facade.readLog();
        assertFalse(result("readLogCallBack").isRet());
    }

    @Test
    public void keyCodeKeyInitAndTasksAreNotOffered() {
        // Without connecting, these three calls report failure through their callbacks.
        facade.getKeyCode();
        assertFalse(result("getKeyCodeCallBack").isRet());
        facade.initKey();
        assertFalse(result("initKeyCallBack").isRet());
        facade.setTask(Collections.emptyList(), Collections.emptyList(), HOUR_AGO, IN_AN_HOUR, 0);
        assertFalse(result("setTaskCallBack").isRet());
    }
}
