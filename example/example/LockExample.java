/*
 * The README example: an app connects to a lock through the SDK's lock facade, reads its state,
 * opens it and reads the log. Robolectric is the Android host and the lock is the stand-in in
 * stubs/, told what a lock board answers. Run it with: mvn -B test -Dtest=LockExample
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.valvanor.android.blesdk.BleBase;
import com.valvanor.android.blesdk.stub.BleDeviceStub;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.ResultBean;
import cn.valsanor.libbt.u.Convert;
import cn.valsanor.libbt.u.RC4;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockExample {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String LOCK_CODE = "0123456789ABCDEF0123456789ABCDEF";
    private static final byte[] SECRET = "ABCD1234".getBytes();
    private static final byte[] COMMUNICATION_KEY = "k3y-0f-1".getBytes();

    private final Map<String, ResultBean<?>> results = new HashMap<>();

    @Test
    public void openTheLock() {
        Context app = RuntimeEnvironment.getApplication();

        // The lock board: set up, bolt retracted, door closed, hardware 8. It answers the
        // negotiation only when the secret decrypts its 16 zero bytes.
        byte[] board = Convert.hexStringToBytes(LOCK_CODE + "0111" + "20261216102030" + "080301");
        BleDeviceStub lock = new BleDeviceStub(app, ADDRESS);
        lock.answer(data -> board)
                .answer(data -> Arrays.equals(RC4.HloveyRC4(data, SECRET), new byte[16]) ? COMMUNICATION_KEY : null)
                .answer(data -> board)
                .answer(data -> board)
                .answer(data -> RC4.HloveyRC4(new byte[]{1}, COMMUNICATION_KEY));

        // Every facade call answers on one method of the callback: print each result.
        BleBase sdk = new BleBase((SdkMethodInterCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SdkMethodInterCallBack.class}, (proxy, method, args) -> {
                    ResultBean<?> result = (ResultBean<?>) args[0];
                    System.out.println(method.getName() + ": ret=" + result.isRet() + " msg=" + result.getMsg());
                    results.put(method.getName(), result);
                    return null;
                }));

        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice(ADDRESS);
        sdk.bleConnect(device, app, "", "ABCD1234", "user-7", false);
        waitFor("bleConnectCallBack");

        sdk.getLockState();
        LockStateEntity state = (LockStateEntity) waitFor("getLockStateCallBack").getObj();
        System.out.println("  bolt " + state.getSpringBoltStat() + ", sensor " + state.getDoorSensorStat()
                + ", door " + state.getDoorStat());

        Date now = new Date();
        sdk.openLock(LOCK_CODE, new Date(now.getTime() - 60000), new Date(now.getTime() + 60000));
        waitFor("openLockCallBack");

        sdk.readLog();
        for (Object entry : (List<?>) waitFor("readLogCallBack").getObj()) {
            LogEntity log = (LogEntity) entry;
            System.out.println("  " + log.getActionDate() + " lock " + log.getLockId() + " user " + log.getUserId()
                    + (log.isSuccess() ? " opened" : " failed"));
        }
        sdk.disConnect();
    }

    /** Runs the app's main looper until the callback has answered, and wants it to have succeeded. */
    private ResultBean<?> waitFor(String callBack) {
        for (int i = 0; i < 2000 && !results.containsKey(callBack); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ResultBean<?> result = results.remove(callBack);
        assertTrue(callBack, result != null && result.isRet());
        return result;
    }
}
