/*
 * Receives the outcome of each SdkMethodInterFace call on its own method, always as a ResultBean.
 * The type argument says what obj holds: String for codes, an entity for info and state, a list
 * for the log, and ? where only ret and msg matter.
 */
package cc.valsanor.blesdk;

import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.ResultBean;

import java.util.List;

/**
 * SdkMethodInterFace 各调用的结果回调，一个调用对应一个方法
 */
public interface SdkMethodInterCallBack {

    void bleConnectCallBack(ResultBean<?> result);

    void disConnectCallBack(ResultBean<?> result);

    void getLockCodeCallBack(ResultBean<String> result);

    void getKeyCodeCallBack(ResultBean<String> result);

    void getBleInfoCallBack(ResultBean<BleInfoEntity> result);

    void getLockStateCallBack(ResultBean<LockStateEntity> result);

    void setBleClockCallBack(ResultBean<?> result);

    void initKeyCallBack(ResultBean<String> result);

    void initLockCodeCallBack(ResultBean<String> result);

    void openLockCallBack(ResultBean<?> result);

    void setTaskCallBack(ResultBean<?> result);

    void readLogCallBack(ResultBean<List<LogEntity>> result);

    void removeLogCallBack(ResultBean<?> result);
}
