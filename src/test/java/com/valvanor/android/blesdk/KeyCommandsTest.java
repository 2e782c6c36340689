/*
 * Runs each key command of the SDK singleton against a BleDeviceStub and checks the decoded
 * results and the bytes the SDK wrote. The device takes one queued answer for each package it
 * receives, so answers are queued before the command runs. An answer that returns null sends
 * nothing, and the command then goes unanswered. Encrypted traffic is checked by running rc4 over
 * it again with the same key: ROOT for binding and key reset, COMM for the session commands.
 */
package com.valvanor.android.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.valsanor.libbt.m.InfoBind;
import cn.valsanor.libbt.m.InfoExecute;
import cn.valsanor.libbt.m.InfoKey;
import cn.valsanor.libbt.m.InfoLockCore;
import cn.valsanor.libbt.m.InfoLog;
import cn.valsanor.libbt.m.InfoNegotiation;
import cn.valsanor.libbt.m.InfoTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * The key commands of BleBase.getInstance(), with the stand-in answering as a key.
 */
public class KeyCommandsTest extends BleTestSupport {
    /**
     * Six bytes once hex-decoded; bindAnswer expects them as the first six plain bytes of every
     * bind.
     */
    private static final String KEY_IMEI = "A1B2C3D4E5F6";
    /**
     * Fifteen bytes once hex-decoded, the span sendTask is expected to write at the front of its
     * task.
     */
    private static final String TASK_IMEI = "0123456789abcdef0123456789abcd";
    /**
     * Thirty-seven hex digits, an odd count; setupLockCore is expected to send only the first 36
     * of them, which make 18 bytes.
     */
    private static final String CORE_IMEI = "0123456789abcdef0123456789abcdef01234";

    /** What a key reports: imei, set-up flag, versions, clock, power, encryption, link flag. */
    private static byte[] keyInfo(int setup, int hardware, int link) {
        // Nineteen bytes: six of imei, then the set-up flag, the hardware version and software
        // version 5. Seven clock bytes follow, then power 33, encryption type 1 and the link flag.
        // readKey is expected to decode them in that order.
        return join(hex(KEY_IMEI), new byte[]{(byte) setup, (byte) hardware, 5}, hex("20261216102030"),
                new byte[]{33, 1, (byte) link});
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** Weekday, year in the century, month, day, hour, minute, second. */
    private static byte[] keyClock(Date date) {
        // DAY_OF_WEEK counts from Sunday as 1, and MONTH counts from 0, hence the +1. The year
        // keeps only its last two digits. Every field goes out as a plain binary byte, not BCD as
        // in the lock clock.
        Calendar c = calendar(date);
        return new byte[]{(byte) c.get(Calendar.DAY_OF_WEEK), (byte) (c.get(Calendar.YEAR) % 100),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    @Test
    public void readsTheKeyAndRefusesAnInvalidFrame() {
        BleBase sdk = connected();
        // Two answers are queued, one for each readKey. The second differs only in its hardware
        // byte, 0, and the test expects that frame to be refused.
        device.answer(d -> keyInfo(1, 2, 1)).answer(d -> keyInfo(1, 0, 1));
        Got<InfoKey> got = new Got<>();
        sdk.readKey(got::set);
        InfoKey key = got.await();
        assertTrue(got.ok);
        assertEquals(KEY_IMEI, key.imei);
        assertTrue(key.isSetup);
        assertEquals(2, key.verHard);
        assertEquals(5, key.verSoft);
        assertEquals("2026-12-16 10:20:30", key.time);
        assertEquals(33, key.power);
        assertEquals(1, key.encryptType);
        assertTrue(key.isLink);

        Got<InfoKey> invalid = new Got<>();
        sdk.readKey(invalid::set);
        invalid.await();
        assertFalse(invalid.ok);
    }

    @Test
    public void negotiatesAndThenSyncsTheKeyClock() {
        BleBase sdk = connected();
        byte[] initKey = "INITKEY1".getBytes();
        // The SDK must encrypt under initKey a package whose bytes 8 to 16 repeat the first eight
        // bytes of KEY_ATTACHE. Any other package gets no answer. The second queued answer serves
        // the clock sync that negotiation is expected to send by itself afterwards.
        device.answer(d -> {
            byte[] plain = rc4(d, initKey);
            if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), Arrays.copyOf(BleBase.KEY_ATTACHE, 8))) {
                return null;
            }
            // The reply is COMM followed by KEY_ATTACHE, encrypted under the first eight plain
            // bytes the SDK sent.
            return rc4(join(COMM, BleBase.KEY_ATTACHE), Arrays.copyOf(plain, 8));
        }).answer(d -> rc4(OK, COMM));
        Got<InfoNegotiation> got = new Got<>();
        sdk.negotiation(got::set, initKey);
        assertEquals(1, got.await().code);
        assertArrayEquals(COMM, got.value.communicationKey);

        // The clock sync may be written after the negotiation callback, so the test polls for it.
        // Only weekday, year, month and day are compared, because the time of day can move between
        // sending and checking.
        await(() -> device.received().size() == 2);
        byte[] clock = rc4(sent().get(1), COMM);
        assertArrayEquals(Arrays.copyOf(keyClock(new Date()), 4), Arrays.copyOf(clock, 4));
    }

    /** A key being bound: it keeps the key after its imei, under the root key, and answers the code. */
    private byte[] bindAnswer(int code, Consumer<Got<InfoBind>> bind, Got<InfoBind> got) {
        // A one-slot array lets the lambda, run on the device thread, hand back the eight key
        // bytes it found.
        byte[][] stored = new byte[1][];
        device.answer(d -> {
            // Plain bytes 0 to 6 must be the imei, and bytes 6 to 14 are the key the SDK chose.
            // The reply is the single code byte, also under ROOT.
            byte[] plain = rc4(d, ROOT);
            assertArrayEquals(hex(KEY_IMEI), Arrays.copyOf(plain, 6));
            stored[0] = Arrays.copyOfRange(plain, 6, 14);
            return rc4(new byte[]{(byte) code}, ROOT);
        });
        bind.accept(got);
        // The callback comes only after the reply, and the reply only after the lambda has run, so
        // stored[0] is filled by now.
        got.await();
        return stored[0];
    }

    @Test
    public void bindsTheKeyBothWays() {
        BleBase sdk = connected();
        Got<InfoBind> random = new Got<>();
        // Passing the imei in lower case checks two things: the SDK still writes the same six
        // bytes, and it reports the imei in upper case. The key it generated must equal the one
        // the device stored.
        byte[] stored = bindAnswer(1, g -> sdk.bind(g::set, KEY_IMEI.toLowerCase()), random);
        assertEquals(1, random.value.code);
        assertEquals(KEY_IMEI, random.value.imei);
        assertArrayEquals(stored, random.value.pwd);

        Got<InfoBind> account = new Got<>();
        // With an account key, the eight bytes of ACCOUNT1 are stored unchanged instead of a
        // generated key.
        stored = bindAnswer(1, g -> sdk.bind(g::set, KEY_IMEI, "ACCOUNT1"), account);
        assertArrayEquals("ACCOUNT1".getBytes(), stored);
        assertArrayEquals(stored, account.value.pwd);
    }

    @Test
    public void aRefusedBindCarriesTheKeysCode() {
        BleBase sdk = connected();
        Got<InfoBind> got = new Got<>();
        // Code 2 still counts as a finished exchange, so ok stays true while pwd stays null.
        bindAnswer(2, g -> sdk.bind(g::set, KEY_IMEI), got);
        assertTrue(got.ok);
        assertEquals(2, got.value.code);
        assertNull(got.value.pwd);
    }

    private static byte[] task(int switchOnOff) {
        // Forty-three bytes. First come 13 of auth, a three-byte authId (0x00012c is 300), and
        // start and end as seven raw bytes each. Then day control takes 3 bytes, week 1, month 4,
        // lifeTime 2 (0x003c is 60) and count 2 (5), and the switch byte ends it.
        return join(hex("0123456789abcdef0123456789"), hex("00012c"), new byte[]{20, 26, 12, 16, 8, 0, 0},
                new byte[]{20, 26, 12, 31, 18, 30, 0}, hex("0000ff7fffffffff003c0005"), new byte[]{(byte) switchOnOff});
    }

    @Test
    public void readsTheTask() {
        BleBase sdk = connected();
        device.answer(d -> rc4(task(0x1a), COMM));
        Got<InfoTask> got = new Got<>();
        sdk.readTask(got::set, COMM);
        InfoTask task = got.await();
        assertTrue(got.ok);
        // The 13 auth bytes come back as hex in groups of 4, 4, 4, 6 and 8 digits. Hours, minutes
        // and seconds in the dates are not zero-padded.
        assertEquals("0123-4567-89ab-cdef01-23456789", task.auth);
        assertEquals(300, task.authId);
        assertEquals("2026-12-16 8:0:0", task.tStart);
        assertEquals("2026-12-31 18:30:0", task.tEnd);
        assertEquals("0000ff", task.dayControl);
        assertEquals("7f", task.weekControl);
        assertEquals("ffffffff", task.monthControl);
        assertEquals(60, task.lifeTime);
        assertEquals(5, task.count);
        assertEquals(26, task.switchOnOff);
    }

    @Test
    public void sendsTheTaskAndChecksItsParameters() throws Exception {
        BleBase sdk = connected();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date start = format.parse("20261216080000");
        Date end = format.parse("20261231183000");
        Got<InfoExecute> refused = new Got<>();
        // weekControl is a single hex digit here, and sendTask must refuse it before writing any
        // package.
        sdk.sendTask(refused::set, TASK_IMEI, 300, start, end, "0000ff", "7", "ffffffff", 60, 5, 1, COMM);
        assertFalse(refused.ok);
        assertTrue(device.received().isEmpty());

        device.answer(d -> rc4(OK, COMM));
        Got<InfoExecute> got = new Got<>();
        sdk.sendTask(got::set, TASK_IMEI, 300, start, end, "0000ff", "7f", "ffffffff", 60, 5, 1, COMM);
        assertEquals(1, got.await().code);
        byte[] task = rc4(sent().get(0), COMM);
        // The written task has the same 43-byte length as the layout readTask decodes.
        assertEquals(43, task.length);
        // TASK_IMEI fills the first 15 bytes. switchOnOff was passed as 1, which is why the tail
        // is compared with task(1).
        assertArrayEquals(hex(TASK_IMEI), Arrays.copyOf(task, 15));
        // the authId's low bytes give way to the start time
        assertArrayEquals(Arrays.copyOfRange(task(1), 16, 43), Arrays.copyOfRange(task, 16, 43));
    }

    @Test
    public void syncsTheKeyClockToNowAndToAGivenDate() {
        BleBase sdk = connected();
        // syncKey uses the current clock, so only its date part is checked. setKeyTime gets a
        // fixed date, so all seven bytes must match keyClock of that date.
        device.answer(d -> rc4(OK, COMM)).answer(d -> rc4(OK, COMM));
        Got<InfoExecute> now = new Got<>();
        sdk.syncKey(now::set, COMM);
        assertEquals(1, now.await().code);
        assertArrayEquals(Arrays.copyOf(keyClock(new Date()), 4), Arrays.copyOf(rc4(sent().get(0), COMM), 4));

        // Three days ahead, so the date bytes differ from today's.
        Date inThreeDays = new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        Got<InfoExecute> given = new Got<>();
        sdk.setKeyTime(given::set, COMM, inThreeDays);
        assertEquals(1, given.await().code);
        assertArrayEquals(keyClock(inThreeDays), rc4(sent().get(1), COMM));
    }

    @Test
    public void linksReadsItsLogAndResets() {
        BleBase sdk = connected();
        // Thirty-four bytes. First comes a 16-byte base imei, whose first 13 bytes show up dashed,
        // then seven clock bytes. Six bytes ending in key id 0x0102 follow, then type 3, result 1,
        // and authId 300 in three bytes.
        byte[] log = join(hex("0123456789abcdef0123456789000000"), hex("20261216102030"), hex("000000000102"),
                new byte[]{3, 1}, hex("00012c"));
        // link must send no data, and readLog gets the log under COMM. resetKey is answered only
        // if it writes exactly ROOT, unencrypted. Any other package meets silence.
        device.answer(d -> d.length == 0 ? rc4(OK, COMM) : null)
                .answer(d -> rc4(log, COMM))
                .answer(d -> Arrays.equals(d, ROOT) ? rc4(OK, ROOT) : null);
        Got<InfoExecute> link = new Got<>();
        sdk.link(link::set, COMM);
        assertEquals(1, link.await().code);

        Got<InfoLog> got = new Got<>();
        sdk.readLog(got::set, COMM);
        InfoLog entry = got.await();
        assertTrue(got.ok);
        assertEquals("0123-4567-89ab-cdef01-23456789", entry.imeiBase);
        assertEquals("2026-12-16 10:20:30", entry.time);
        assertEquals(0x0102, entry.keyId);
        assertEquals(3, entry.type);
        assertTrue(entry.result);
        assertEquals(300, entry.authId);

        Got<InfoExecute> reset = new Got<>();
        sdk.resetKey(reset::set);
        assertEquals(1, reset.await().code);
    }

    @Test
    public void readsTheLockCoreThroughALinkedKey() {
        BleBase sdk = connected();
        // The core data holds LOCK_CODE's bytes, set-up 1, hardware 4, software 6, a 16-byte
        // unique id, contact 1 and door 2. The imei and the id come back in upper-case hex.
        byte[] core = join(hex(LOCK_CODE), new byte[]{1, 4, 6}, hex("00112233445566778899aabbccddeeff"), new byte[]{1, 2});
        // readLockCore first reads the key, so the key-info answer comes first, and the core data
        // follows under COMM.
        device.answer(d -> keyInfo(1, 2, 1)).answer(d -> rc4(core, COMM));
        Got<InfoLockCore> got = new Got<>();
        sdk.readLockCore(got::set, COMM);
        InfoLockCore lock = got.await();
        assertTrue(got.ok);
        assertEquals("0123-4567-89AB-CDEF01-23456789-ABCDEF", lock.imei);
        assertTrue(lock.isSetup);
        assertEquals(4, lock.verHard);
        assertEquals(6, lock.verSoft);
        assertEquals("00112233445566778899AABBCCDDEEFF", lock.uniqueID);
        assertEquals(1, lock.contact);
        assertEquals(2, lock.door);
    }

    @Test
    public void setsUpClearsAndProducesTheLockCore() {
        BleBase sdk = connected();
        // Each lock-core command is preceded by a key read, hence six answers in pairs.
        // clearLockCore must write ROOT and is answered under COMM. productLockCore's answer is
        // not encrypted.
        device.answer(d -> keyInfo(1, 2, 1)).answer(d -> rc4(OK, COMM))
                .answer(d -> keyInfo(1, 2, 1)).answer(d -> Arrays.equals(d, ROOT) ? rc4(OK, COMM) : null)
                .answer(d -> keyInfo(1, 2, 1)).answer(d -> OK);
        Got<InfoExecute> setup = new Got<>();
        sdk.setupLockCore(setup::set, COMM, CORE_IMEI);
        assertEquals(1, setup.await().code);
        // Package 1 is the setup written after its key read, holding the 18 bytes of CORE_IMEI's
        // first 36 hex digits.
        assertArrayEquals(hex(CORE_IMEI.substring(0, 36)), rc4(sent().get(1), COMM));

        Got<InfoExecute> clear = new Got<>();
        sdk.clearLockCore(clear::set, COMM);
        assertEquals(1, clear.await().code);

        Got<InfoExecute> product = new Got<>();
        sdk.productLockCore(product::set, "00112233445566778899aabbccddeeff");
        assertEquals(1, product.await().code);
        // productLockCore writes the unique id unencrypted, as the sixth package overall.
        assertArrayEquals(hex("00112233445566778899aabbccddeeff"), sent().get(5));
        assertTrue(setup.ok && clear.ok && product.ok);
    }

    @Test
    public void lockCoreCommandsRefuseAKeyNotSetUpOrNotLinked() {
        BleBase sdk = connected();
        // readLockCore's callback is adapted to the InfoExecute form, keeping only its ok flag, so
        // all four commands fit one loop.
        List<Consumer<Got<InfoExecute>>> commands = List.of(
                g -> sdk.readLockCore((ok, core) -> g.set(ok, null), COMM),
                g -> sdk.setupLockCore(g::set, COMM, CORE_IMEI),
                g -> sdk.clearLockCore(g::set, COMM),
                g -> sdk.productLockCore(g::set, "00112233445566778899aabbccddeeff"));
        int packages = 0;
        for (Consumer<Got<InfoExecute>> command : commands) {
            // One key is not set up and one is not linked; every command must fail on both.
            for (byte[] key : List.of(keyInfo(0, 2, 1), keyInfo(1, 2, 0))) {
                device.answer(d -> key);
                Got<InfoExecute> got = new Got<>();
                command.accept(got);
                got.await();
                // settle lets any late write arrive before counting. A command that went past the
                // key read would show up as an extra package, so the count must grow by exactly
                // one each time.
                settle();
                assertFalse(got.ok);
                assertEquals(++packages, device.received().size());
            }
        }
    }

    @Test
    public void updatesTheKey() {
        BleBase sdk = connected();
        device.answer(d -> OK);
        Got<InfoExecute> got = new Got<>();
        // Only the frame's first byte, its code, is checked, and it must be 0x58. The unencrypted
        // answer must be accepted.
        sdk.updateKey(got::set, "ntp.example");
        assertEquals(1, got.await().code);
        assertTrue(got.ok);
        assertEquals(0x58, device.received().get(0)[0]);
    }
}
