/*
 * Reports a BLE connection attempt through onConnect with one of the RTCODE values, and a later
 * drop through onDisConnect. Interface fields are implicitly public static final, so the BLE_STATE
 * values have public scope even though they are declared only as static final.
 */
package cn.valsanor.blesdk;

/**
 * 连接回调
 */
public interface OnConnectListener {


    /**
     * onConnect 连接结果回调
     *
     * @param code 结果
     */
    void onConnect(int code);

    /**
     * onDisConnect 连接断开
     */
    void onDisConnect();


    /* 连接代码 */
    public static final int RTCODE_SUCCESS = 0x01;//连接完成，可以操作
    public static final int RTCODE_TIMEROUT = 0x02;//超时-连接失败
    public static final int RTCODE_ADAPTER_NULL = 0x03;//接口不存在-连接失败
    public static final int RTCODE_BLE_CLOSED = 0x04;//接口关闭-连接失败
    public static final int RTCODE_GATT_NULL = 0x05;//失败-连接失败
    public static final int RTCODE_SERVICE_FAIL = 0X06;//服务未找到
    public static final int RTCODE_ALREADY_CONN = 0x07; //已连接
    public static final int RTCODE_WRITE_CHARA_FAIL = 0x08;
    public static final int RTCODE_READ_CHARA_FAIL = 0x09;


    /**
     * 状态，BLE连接状态
     */
    static final int BLE_STATE_FREE = 0x01;
    static final int BLE_STATE_SCANNING = 0x02;
    /**
     * CONNECTING is 0x05 though it is listed between 0x02 and 0x03, so the numbers do not follow
     * the listed order; compare states by equality only.
     */
    static final int BLE_STATE_CONNECTING = 0x05;
    static final int BLE_STATE_DISCOVERING = 0x03;
    static final int BLE_STATE_READY = 0x04;
    static final int BLE_STATE_SINGLECOMMING = 0x06;
}
