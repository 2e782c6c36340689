/*
 * Lock operations that return nothing directly. Each call reports later through its matching
 * SdkMethodInterCallBack method, so a caller waits for that callback rather than for the return.
 */
package cc.valsanor.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * 门锁的简易接口：每个调用的结果经 SdkMethodInterCallBack 中对应的方法返回
 */
public interface SdkMethodInterFace {

    void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretkey, String secretlock, String userID, boolean isKeyDevice);

    void disConnect();

    void getLockCode();

    void getKeyCode();

    void getBleInfo();

    void getLockState();

    void setBleClock(Date currentDate);

    void initKey();

    void initLockCode(String lockCode);

    /**
     * FacadeTest shows lockCode matched regardless of case, and the open refused when the current
     * time falls outside startTime to endTime.
     */
    void openLock(String lockCode, Date startTime, Date endTime);

    void setTask(List<String> lockCodes, List<String> areas, Date startTime, Date endTime, int offLineTime);

    void readLog();

    void removeLog();
}
