/*
 * Defines the integer codes placed under resCode by CGMResResultModel. Success is 1000 and the
 * generic failures are negative. Each operation owns a block of codes in steps of a thousand, with
 * its plain error ending in 001 and more specific reasons numbered after it.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

public class CGMResStatue {

    public static final int SUCCESS = 1000;  // 成功

    /**
     * Codes 1001 to 1004 share the success block and cover pairing, connection and transmitter lot
     * or PIN problems, not a single operation.
     */
    public static final int NO_PAIRED_CGM = 1001;

    public static final int CONNECT_FAILED = 1002;

    public static final int TRANSMITTER_LOT_ERROR = 1003;

    public static final int TRANSMITTER_PIN_ERROR = 1004;

    /**
     * The negative codes belong to no operation block; handleFailed returns FAILED and
     * handleBluetooth returns FAILED_BLUETOOTH.
     */
    public static final int FAILED = -1; // 失败

    public static final int FAILED_BLUETOOTH = -1000; // 蓝牙不可用

    //获取传感器状态
    public static final int GET_SENSOR_STATUS_ERROR = 2001;

    //启动传感器
    public static final int START_ERROR = 3001;

    public static final int START_DATE_ERROR = 3002;

    public static final int START_ERROR_UNCONNECTED = 3003;

    public static final int START_ERROR_DISCONNECTED = 3004;

    //发送出厂批号
    public static final int SEND_FACTORY_LOT_ERROR = 4001;

    //获取传感器启动时间
    public static final int GET_START_TIME_ERROR = 5001;
    public static final int GET_START_TIME_ERROR_NOT_START = 5002;

    //设置传感器启动时间
    public static final int SET_START_TIME_ERROR = 6001;
    public static final int SET_START_TIME_ERROR_NOT_START = 6002;

    //获取发射器版本
    public static final int GET_VERSION_ERROR = 7001;

    //获取发射器电量状态
    public static final int GET_BATTERY_ERROR = 8001;

    //校准传感器
    public static final int SEND_CALIBRATION_ERROR = 9001;
    /**
     * Calibration has the most codes of any block: 9002 to 9006 each name a specific error after
     * the generic 9001.
     */
    public static final int SEND_CALIBRATION_ERROR_OUT_LIMIT = 9002;
    public static final int SEND_CALIBRATION_ERROR_NOT_START = 9003;
    public static final int SEND_CALIBRATION_ERROR_IN_WARM = 9004;
    public static final int SEND_CALIBRATION_ERROR_IN_HISTORY = 9005;
    public static final int SEND_CALIBRATION_ERROR_UNIT_NO = 9006;

    //获取传感器历史记录总数
    public static final int GET_HISTORY_COUNT_ERROR = 10001;
    public static final int GET_HISTORY_COUNT_ERROR_NOT_START = 10002;

    //获取历史记录
    public static final int GET_HISTORY_ERROR = 11001;
    public static final int GET_HISTORY_ERROR_NOT_START = 11002;
    /**
     * In the history block, 11003 to 11005 separate empty, unreasonable and out-of-range outcomes
     * from the generic 11001.
     */
    public static final int GET_HISTORY_ERROR_EMPTY = 11003;
    public static final int GET_HISTORY_ERROR_UNREASONABLE = 11004;
    public static final int GET_HISTORY_ERROR_OUT_RANGE = 11005;

    //获取CGM当前状态
    public static final int GET_CGM_STATUS_ERROR = 12001;


}
