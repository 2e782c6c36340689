package cn.valsanor.blesdk;

import cn.valsanor.blesdk.cbk.OnBindKeyCallback;
import cn.valsanor.blesdk.cbk.OnExecuteCallback;
import cn.valsanor.blesdk.cbk.OnNegotiationCallback;
import cn.valsanor.blesdk.cbk.OnReadKeyCallback;
import cn.valsanor.blesdk.cbk.OnReadLockCoreCallback;
import cn.valsanor.blesdk.cbk.OnReadLogCallback;
import cn.valsanor.blesdk.cbk.OnReadTaskCallback;

import java.util.Date;

/**
 * 蓝牙一摸卡接口
 */

public interface BleBaseNjalKey extends BleBase {


    /**
     * 读取设备信息
     *
     * @param listener OnReadKeyCallback ，回调结果，参见OnReadKeyCallback类定义
     */
    void readKey(OnReadKeyCallback listener);

    /**
     * 协商：将挑战码提交给一摸卡
     *
     * @param listener   OnNegotiationCallback ，回调结果，参见OnNegotiationCallback类
     * @param challenges 挑战码
     */
    void negotiation(OnNegotiationCallback listener, byte[] challenges);

    /**
     * 绑定一摸卡设备
     *
     * @param listener     OnBindKeyCallback
     * @param productToken 产品标识
     */
    void bind(OnBindKeyCallback listener, String productToken);

    /**
     * 读取设备中的任务
     *
     * @param listener OnReadTaskCallback
     * @param verify   校验码
     */
    void readTask(OnReadTaskCallback listener, byte[] verify);

    /**
     * 发送任务
     *
     * @param listener  OnExecuteCallback
     * @param optId     String 操作ID
     * @param keyId     int 员工ID
     * @param startTime Date 开始时间
     * @param endTime   Date 结束时间
     * @param title     String 标题
     * @param content   String 描述内容
     * @param recordId  String 关联记录ID
     * @param transferT int 任务时间转换类型
     * @param priority  int 优先级
     * @param schedulor int 日程表ID
     * @param verify    byte[] 校验码
     */
    void sendTask(OnExecuteCallback listener, String optId, int keyId, Date startTime, Date endTime, String title, String content, String recordId, int transferT, int priority, int schedulor, byte[] verify);

    /**
     * 同步设备
     *
     * @param listener  OnExecuteCallback
     * @param verify    byte[] ,校验码
     */
    void syncKey(OnExecuteCallback listener, byte[] verify);

    /**
     * 查找一摸卡
     *
     * @param listener OnExecuteCallback
     * @param verify   byte[] ,校验码
     */
    void link(OnExecuteCallback listener, byte[] verify);

    /**
     * 读取设备上日志内容
     *
     * @param listener OnReadLogCallback
     * @param verify   byte[] ,校验码
     */
    void readLog(OnReadLogCallback listener, byte[] verify);

    /**
     * 重置到出厂状态
     *
     * @param listener OnExecuteCallback
     */
    void resetKey(OnExecuteCallback listener);

    /**
     * 读取门锁模块中记录的配置信息
     *
     * @param listener OnReadLockCoreCallback
     * @param verify   byte[] ,校验码
     */
    void readLockCore(OnReadLockCoreCallback listener, byte[] verify);

    /**
     * 增加或变更门锁模块中存储的信息
     *
     * @param listener       OnExecuteCallback
     * @param verify         byte[] 校验码
     * @param lockRequestUid 门锁内部ID
     */
    void setupLockCore(OnExecuteCallback listener, byte[] verify, String lockRequestUid);

    /**
     * 清除门锁模块中的信息
     *
     * @param listener OnExecuteCallback
     * @param verify   byte[] ,校验码
     */
    void clearLockCore(OnExecuteCallback listener, byte[] verify);

    /**
     * 增加或变更门锁模块
     *
     * @param listener OnExecuteCallback
     * @param uid      String 需要指定具体uid
     */
    void productLockCore(OnExecuteCallback listener, String uid);

    /**
     * 绑定一摸卡设备的重载
     *
     * @param listener     OnBindKeyCallback
     * @param productToken String 产品标识
     * @param account      String
     */
    void bind(OnBindKeyCallback listener, String productToken, String account);

    /**
     * 更新一摸卡
     *
     * @param listener OnExecuteCallback
     */
    void updateKey(OnExecuteCallback listener, String ntpServer);

    /**
     * 设置一摸卡时间
     *
     * @param listener       OnExecuteCallback
     * @param verify         byte[] 校验码
     * @param keyLastKeyTime Date 时间
     */
    void setKeyTime(OnExecuteCallback listener, byte[] verify, Date keyLastKeyTime);
}
