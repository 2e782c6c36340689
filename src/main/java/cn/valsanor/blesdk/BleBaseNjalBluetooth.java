package cn.valsanor.blesdk;

import cn.valsanor.blesdk.cbk.OnExecuteCallback;
import cn.valsanor.blesdk.cbk.OnNegotiationCallback;
import cn.valsanor.blesdk.cbk.OnReadLockCallback;
import cn.valsanor.blesdk.cbk.OnReadLogBtCallback;
import cn.valsanor.blesdk.cbk.OnSetupLockCallback;

import java.util.Date;

/**
 * 蓝牙门锁操作接口
 */

public interface BleBaseNjalBluetooth extends BleBase {

    /**
     * 门锁门磁-通知广播
     */
    public static final String DOORCONTACT_CALLBACK_ACTION = "ACTION_BORADCAST_DOORCONTACT_AUTO_CALLBACK";
    /**
     * These strings are matched by exact value on both sides of the door-contact broadcast,
     * including the action name above. Changing any one of them silently stops delivery to
     * receivers that already use the old value.
     */
    public static final String DOORCONTACT_EXTRA_INDEX_DOOR = "door_contact_extra_door";
    /**
     * Treat this key and the door key above as one contract, since the javadoc groups both under
     * the same broadcast.
     */
    public static final String DOORCONTACT_EXTRA_INDEX_CONTACT = "door_contact_extra_contact";

    /**
     * 读取锁设备信息
     *
     * @param listener OnReadLockCallback ，回调结果，参见OnReadLockCallback类定义，
     */
    void readLock(OnReadLockCallback listener);

    /**
     * 绑定锁
     *
     * @param listener     OnSetupLockCallback，回调结果，参见OnSetupLockCallback类定义
     * @param account      String，账号
     * @param accountToken byte[]，账号关联的密钥
     */
    void setupLock(OnSetupLockCallback listener, String account, byte[] accountToken);

    /**
     * 同步设备时间
     *
     * @param listener OnExecuteCallback ，回调结果，参见OnExecutecallback类定义
     * @param verify   校验码
     */
    void syncLock(OnExecuteCallback listener, byte[] verify);


    /**
     * 同步设备时间
     *
     * @param listener     OnExecuteCallback ，回调结果，参见OnExecutecallback类定义
     * @param verify       同上
     * @param lastSyncTime Date 时间
     */
    void syncLock2(OnExecuteCallback listener, byte[] verify, Date lastSyncTime);


    /**
     * 远程开启门锁
     *
     * @param listener OnExecuteCallback ，回调结果，参见OnExecutecallback类定义
     * @param verify   同上
     */
    void openLock(OnExecuteCallback listener, byte[] verify);

    /**
     * 清除门锁数据
     *
     * @param listener OnExecuteCallback ，回调结果，参见OnExecutecallback类定义
     */
    void clearLock(OnExecuteCallback listener);

    /**
     * 协商：将挑战码提交给门锁
     *
     * @param listener   OnNegotiationCallback ，回调结果，参见OnNegotiationCallback类
     * @param challenges 挑战码
     */
    void negotiationBT(OnNegotiationCallback listener, byte[] challenges);

    /**
     * 读取门锁日志
     *
     * @param listener OnReadLogBtCallback
     */
    void readLog(OnReadLogBtCallback listener);

    /**
     * 绑定锁的重载
     *
     * @param listener     OnSetupLockCallback
     * @param account      String
     * @param accountToken String
     * @param accountName  String
     */
    void setupLock(OnSetupLockCallback listener, String account, String accountToken, String accountName);
}
