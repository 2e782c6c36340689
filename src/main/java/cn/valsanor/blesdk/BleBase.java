package cn.valsanor.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.json.JSONObject;

/**
 * Connection and setup calls shared by the lock and key interfaces. Most return a JSONObject
 * result, but getBleComState returns a plain int state code.
 */
public interface BleBase {

    /**
     * 用默认配置初始化BLE操作库对象
     *
     * @param context Context 如：getApplicationContext( )
     * @return JSONObject
     */
    JSONObject initDefault(Context context);

    /**
     * 用配置初始化BLE操作库对象
     *
     * @param context Context 如：getApplicationContext( )
     * @param config  配置数组
     * @return JSONObject
     */
    JSONObject init(Context context, byte[] config);

    /**
     * @param device   BluetoothDevice 待连接的对象
     * @param listener OnConnectListener 连接结果回调
     * @return JSONObject
     */
    JSONObject bleConnect2(BluetoothDevice device, OnConnectListener listener);

    /**
     * 获取BLE状态
     *
     * @return int
     */
    int getBleComState();

    /**
     * @param listener OnConnectListener 同上
     * @return JSONObject
     */
    JSONObject bleDisConnect2(OnConnectListener listener);

}
