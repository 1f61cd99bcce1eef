/*
 * Bridges Flutter method-channel calls to the BLE SDK's TransmitterPairProxy module and sends the
 * answers back to Dart. init registers this object as the proxy's response callback and stores the
 * activity, so it must run before any action answered by a callback and before any push to Dart.
 * Query actions subscribe to an Observable from the proxy and answer their Result in the
 * subscriber. Pairing, sensor start and battery store their Result in a field that a later
 * callback answers and clears. Status changes, live readings and history records go to Dart
 * through methodChannel.invokeMethod on the activity's UI thread.
 */
package com.bralarex.zalrivex_cgm;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import app.util.MainThreadExecutor;

import com.zalrivex.blesdklibrary.api.BLEClientSDK;
import com.zalrivex.blesdklibrary.api.TransmitterPairProxy;
import com.zalrivex.blesdklibrary.api.callback.GluCGMHistoryDataCallBackImpl;
import com.zalrivex.blesdklibrary.api.callback.TransmitterPairCallBack;
import com.zalrivex.blesdklibrary.models.callRequestModel.CalibrationModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.DevicePairModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.HistoryDataRequestParamModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMCurStatueModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResStatue;
import com.zalrivex.blesdklibrary.models.callbackModel.HisCountModel;
import com.zalrivex.blesdklibrary.models.callbackModel.ResCGMValueModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorInfoModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorStartTimeModel;
import com.zalrivex.blesdklibrary.models.callbackModel.StartParamModel;
import com.zalrivex.blesdklibrary.models.callbackModel.TransmitterVersionModel;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ZalrivexCgm implements TransmitterPairCallBack {

    /**
     * 9999 means no pairing result yet, and the timeout in startScanAction replies with it. Each
     * scan sets it back to 9999, and the pairing callback changes it.
     */
    private Integer connectCode = 9999;
    /**
     * Pending reply of the latest startScanAction. Either the pairing callback or the timeout
     * answers it and then sets it to null. A newer scan replaces it.
     */
    private Result scanResult;
    /**
     * Created eagerly when the class loads, so getInstance returns this same object on every call.
     */
    private static ZalrivexCgm INSTANCE = new ZalrivexCgm();
    /**
     * Every push to Dart goes through this field, and this class never assigns it. It has to be
     * set from outside before any callback pushes a status change or a reading.
     */
    public MethodChannel methodChannel;
    /**
     * Set by init. Every push to Dart and every history reply is posted through its runOnUiThread.
     */
    private Activity activity;
    private Application application;
    private SensorInfoModel sensorInfoModel;
    /**
     * Stored by getSensorStatusAction, but the subscriber there answers through the captured
     * parameter, which shadows this field.
     */
    private Result getSensorStatusResult;
    /**
     * Answered once by onResGluCGMStartSensorCallBack, which then sets it to null.
     */
    private Result startSensorResult;
    private Result getSensorStartTimeResult;
    private Result getTransmitterInfoResult;
    /**
     * Answered once by onResGluCGMBatteryLevelCallBack, which then sets it to null.
     */
    private Result getGluCGMBatteryLevelResult;
    private Result getHistoryDataCountResult;
    /**
     * Held in a field rather than captured, so the first history callback can clear it and later
     * records send no second reply.
     */
    private Result getHistoryDataResult;
    /**
     * Replaced by getHistoryDataAction on each request with a fresh list holding exactly one row
     * range.
     */
    private ArrayList<HistoryDataRequestParamModel> paramModels = new ArrayList<HistoryDataRequestParamModel>();
    private Result sendCalibrationResult;

    public static ZalrivexCgm getInstance() {
        return INSTANCE;
    }

    public ZalrivexCgm() {
        Log.d("construct", "constructor");
    }

    /**
     * The stored activity is dereferenced by every UI-thread post in this class. Registering this
     * object as the response callback lets the TransmitterPairCallBack methods below receive the
     * SDK's results.
     */
    public void init(Application application, Activity activity) {
        this.activity = activity;
        this.application = application;
        // 注册监听器
        Log.d("init", "执行成功---");
        BLEClientSDK.getModule(TransmitterPairProxy.class).setResponseCallback(this);
    }

    // 开始扫描
    public void startScanAction(DevicePairModel devicePairModel,
                                Result scanResult, final Integer duration) {
        // 获取设备状态
        BLEClientSDK.getModule(TransmitterPairProxy.class).getGluCGMStatues();
        // Reset before the pair request is sent. Otherwise a code left over from an earlier
        // pairing would make the timeout skip its reply.
        this.connectCode = 9999;
        // Stored before sendGluCGMDevicePair, so a pairing callback that arrives at once still
        // finds a Result to answer.
        this.scanResult = scanResult;
        BLEClientSDK.getModule(TransmitterPairProxy.class).sendGluCGMDevicePair(
                devicePairModel);

        Log.d("startScanAction", "执行成功---" + "duration:" + duration);
        // new Handler() binds to the calling thread's Looper. The caller's thread must therefore
        // have one, such as the main thread, and the timeout runs on that thread.
        Handler mHandler = new Handler();
        // 超时后仍未收到配对结果则返回默认连接码
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // duration is in seconds and must not be null: 10 becomes a 10000 ms delay. The
                // timeout replies only to its own call's Result, and only if no pairing callback has
                // answered it yet. Both paths clear scanResult, so the Result is answered at most once.
                if (connectCode == 9999 && ZalrivexCgm.this.scanResult == scanResult) {
                    ZalrivexCgm.this.scanResult.success(connectCode);
                    ZalrivexCgm.this.scanResult = null;
                }
            }

        }, duration * 1000);
    }



    // 重置连接
    public void resetCGMDevice() {
        Observable<CGMResResultModel> cgmResResultModel = BLEClientSDK.getModule(TransmitterPairProxy.class)
                .resetCGMDevice();
        // The proxy may return null. Then nothing is subscribed and the reset simply does nothing.
        if (cgmResResultModel == null) {
            return;
        }
        // The request runs on RxJava's io scheduler and the consumer runs on the main-thread
        // scheduler. The query actions below use the same pipeline, so their Result.success calls
        // happen on the main thread, as Flutter requires.
        cgmResResultModel.subscribeOn(Schedulers.io())
                .observeOn(MainThreadExecutor.getScheduler())
                .subscribe(new Consumer<CGMResResultModel>() {
                    @Override
                    public void accept(CGMResResultModel model)
                            throws Exception {
                        Log.d("resetCGMDevice", "Exception" + model);
                        // Only SUCCESS leads to a rebind through the plugin, and any other code is
                        // just logged. There is no Result to answer here, and a missing resCode
                        // fails on this unboxing cast.
                        if ((int) model.get("resCode") == CGMResStatue.SUCCESS) {
                            //重新绑定服务
                            ZalrivexCgmPlugin.ins().setBindBleService();
                        }
                    }
                });
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        Log.d("stopScan", "执行成功");
        // Sends the stop command only. It does not clear a pending scanResult or cancel the scan's
        // timeout.
        BLEClientSDK.getModule(TransmitterPairProxy.class)
                .sendGluCGMStopScan();
    }

    /**
     * 获取传感器状态
     */
    public void getSensorStatusAction(Result getSensorStatusResult) {
        Log.d("getSensorStatusAction", "执行成功");
        // When the proxy returns null below, the method returns without answering this Result.
        this.getSensorStatusResult = getSensorStatusResult;
        Observable<CGMResResultModel> cgmResResultModel = BLEClientSDK.getModule(TransmitterPairProxy.class)
                .getGluCGMSensorStatusInfo();
        if (cgmResResultModel == null) {
            return;
        }
        cgmResResultModel.subscribeOn(Schedulers.io())
                .observeOn(MainThreadExecutor.getScheduler())
                .subscribe(new Consumer<CGMResResultModel>() {
                    @Override
                    public void accept(CGMResResultModel model)
                            throws Exception {
                        Log.d("getSensorStatusAction", "Exception" + model);
                        // The reply is {resCode, resData: {cgmRunning}}. A failure has no
                        // SensorInfoModel, and its resData is empty.
                        if (getSensorStatusResult != null) {
                            Map<String, Object> cgmMap = new HashMap<String, Object>();
                            cgmMap.put("resCode", (Integer) model.get("resCode"));
                            Map<String, Object> cgmStateMap = new HashMap<String, Object>();
                            SensorInfoModel entity = (SensorInfoModel) model.get("resData");
                            if (entity != null) {
                                cgmStateMap.put("cgmRunning", entity.isCgmRunning());
                            }
                            cgmMap.put("resData", cgmStateMap);
                            // The Result is not cleared afterwards, so the reply stays single only
                            // while the Observable emits one model per call. Flutter allows just
                            // one answer per Result.
                            getSensorStatusResult.success(cgmMap);
                        }

                    }
                });
    }

    /**
     * 开启传感器
     *
     * @param startSensorResult
     */
    public void startSensorAction(final Result startSensorResult) {
        // Nothing is replied here. onResGluCGMStartSensorCallBack answers this stored Result
        // later.
        this.startSensorResult = startSensorResult;
        // The start time is this device's current clock.
        Date startTime = new Date();
        StartParamModel startParamModel = new StartParamModel();
        startParamModel.setStartTime(startTime);
        startParamModel.setSensorLot("");
        BLEClientSDK.getModule(TransmitterPairProxy.class).sendGluCGMStartSensor(
                startParamModel);
    }

    /**
     * 获取传感器开启时间
     */
    public void getSensorStartTimeAction(final Result getSensorStartTimeResult) {
        Log.d("getSensorStartTimeAction", "执行成功");
        // As in getSensorStatusAction, the subscriber answers through the captured parameter, and
        // a null Observable leaves the Result unanswered.
        this.getSensorStartTimeResult = getSensorStartTimeResult;
        Observable<CGMResResultModel> cgmResResultModel = BLEClientSDK.getModule(TransmitterPairProxy.class)
                .getGluCGMSensorStartTime();
        if (cgmResResultModel == null) {
            return;
        }
        cgmResResultModel.subscribeOn(Schedulers.io())
                .observeOn(MainThreadExecutor.getScheduler())
                .subscribe(new Consumer<CGMResResultModel>() {
                    @Override
                    public void accept(CGMResResultModel model)
                            throws Exception {
                        Log.d("getSensorStartTimeAction", "Exception" + model);
                        // The SensorStartTimeModel's date and time fields are copied one by one
                        // into resData. A failure has none, and its resData is empty.
                        if (getSensorStartTimeResult != null) {
                            Map<String, Object> cgmMap = new HashMap<String, Object>();
                            cgmMap.put("resCode", (Integer) model.get("resCode"));
                            Map<String, Object> cgmStateMap = new HashMap<String, Object>();
                            SensorStartTimeModel sensorStartTimeModel = (SensorStartTimeModel) model.get("resData");
                            Log.d("sensorStartTimeModel", "res:" + sensorStartTimeModel);
                            if (sensorStartTimeModel != null) {
                                cgmStateMap.put("timeZone", sensorStartTimeModel.getTimeZone());
                                cgmStateMap.put("day", sensorStartTimeModel.getDay());
                                cgmStateMap.put("hours", sensorStartTimeModel.getHours());
                                cgmStateMap.put("month", sensorStartTimeModel.getMonth());
                                cgmStateMap.put("seconds", sensorStartTimeModel.getSeconds());
                                cgmStateMap.put("year", sensorStartTimeModel.getYear());
                                cgmStateMap.put("minutes", sensorStartTimeModel.getMinutes());
                            }
                            cgmMap.put("resData", cgmStateMap);
                            getSensorStartTimeResult.success(cgmMap);
                        }

                    }
                });
    }

    /**
     * 获取发射器信息
     *
     * @param getTransmitterInfoResult
     */
    public void getTransmitterInfoAction(final Result getTransmitterInfoResult) {
        // A null Observable below returns without answering this Result.
        this.getTransmitterInfoResult = getTransmitterInfoResult;
        Observable<CGMResResultModel> cgmResResultModel = BLEClientSDK.getModule(TransmitterPairProxy.class)
                .getGluCGMTransmitterInfo();
        if (cgmResResultModel == null) {
            return;
        }
        cgmResResultModel.subscribeOn(Schedulers.io())
                .observeOn(MainThreadExecutor.getScheduler())
                .subscribe(new Consumer<CGMResResultModel>() {
                    @Override
                    public void accept(CGMResResultModel model)
                            throws Exception {
                        Log.d("getTransmitterInfoAction", "Exception" + model);
                        // The TransmitterVersionModel's fields are copied one by one into
                        // resData. A failure has none, and its resData is empty.
                        if (getTransmitterInfoResult != null) {
                            Map<String, Object> cgmMap = new HashMap<String, Object>();
                            cgmMap.put("resCode", (Integer) model.get("resCode"));
                            Map<String, Object> cgmStateMap = new HashMap<String, Object>();
                            TransmitterVersionModel versionModel = (TransmitterVersionModel) model.get("resData");
                            if (versionModel != null) {
                                // The keys repeat the getter names exactly as spelled, so any
                                // rename changes the map that reaches Dart.
                                cgmStateMap.put("transmitterSoftwareVersion", versionModel.getTransmitterSoftwareVersion());
                                cgmStateMap.put("transmitterFirewareVersion", versionModel.getTransmitterFirewareVersion());
                                cgmStateMap.put("transmitterName", versionModel.getTransmitterName());
                                cgmStateMap.put("deviceMac", versionModel.getDeviceMac());
                                cgmStateMap.put("cgmDeviceType", versionModel.getCgmDeviceType());
                            }
                            cgmMap.put("resData", cgmStateMap);
                            getTransmitterInfoResult.success(cgmMap);
                        }
                    }
                });
    }

    /**
     * 获取电量
     *
     * @param getGluCGMBatteryLevelResult
     */
    public void getGluCGMBatteryLevelAction(final Result getGluCGMBatteryLevelResult) {
        // onResGluCGMBatteryLevelCallBack answers and clears this Result. A second call before
        // that callback replaces the first Result.
        this.getGluCGMBatteryLevelResult = getGluCGMBatteryLevelResult;
        BLEClientSDK.getModule(TransmitterPairProxy.class)
                .getGluCGMBatteryLevel();
    }

    /**
     * 校准
     *
     * @param sendCalibrationResult
     */
    public void sendCalibrationAction(String value, final Result sendCalibrationResult) {
        Log.d("sendCalibrationAction", "执行成功");
        this.sendCalibrationResult = sendCalibrationResult;
        CalibrationModel calibrationModel = new CalibrationModel();
        calibrationModel.setUnit(1);
        // The value is trimmed, then parsed, so " 5.6 " is sent as 5.6. A null or non-numeric
        // string throws here, before any request goes out, and the Result is never answered.
        calibrationModel.setCalibrationValue(Double.parseDouble(value.trim()));
        Observable<CGMResResultModel> cgmResResultModel = BLEClientSDK.getModule(TransmitterPairProxy.class)
                .sendGluCGMCalibration(calibrationModel);
        if (cgmResResultModel == null) {
            return;
        }
        cgmResResultModel.subscribeOn(Schedulers.io())
                .observeOn(MainThreadExecutor.getScheduler())
                .subscribe(new Consumer<CGMResResultModel>() {
                    @Override
                    public void accept(CGMResResultModel model)
                            throws Exception {
                        Log.d("sendCalibrationAction", "Exception" + model);
                        if (sendCalibrationResult != null) {
                            // Only the resCode integer is returned, not the {resCode, resData} map
                            // used by the other queries.
                            Integer res = (Integer) model.get("resCode");
                            sendCalibrationResult.success(res);
                        }
                    }
                });
    }


    /**
     * 获取历史数据数量
     *
     * @param getHistoryDataCountResult
     */
    public void getHistoryDataCountAction(final Result getHistoryDataCountResult) {
        Log.d("getHistoryDataCountAction", "执行成功");
        // Same shape as the other queries: a null Observable leaves the Result unanswered.
        this.getHistoryDataCountResult = getHistoryDataCountResult;
        Observable<CGMResResultModel> cgmResResultModel = BLEClientSDK.getModule(TransmitterPairProxy.class)
                .getGluCGMHistoryDataCount();
        if (cgmResResultModel == null) {
            return;
        }
        cgmResResultModel.subscribeOn(Schedulers.io())
                .observeOn(MainThreadExecutor.getScheduler())
                .subscribe(new Consumer<CGMResResultModel>() {
                    @Override
                    public void accept(CGMResResultModel model)
                            throws Exception {
                        Log.d("getHistoryDataCountAction", "Exception" + model);
                        if (getHistoryDataCountResult != null) {
                            Map<String, Object> cgmMap = new HashMap<String, Object>();
                            cgmMap.put("resCode", (Integer) model.get("resCode"));
                            Map<String, Object> cgmStateMap = new HashMap<String, Object>();
                            // A failure has no HisCountModel, and its resData is empty.
                            HisCountModel hisCountModel = (HisCountModel) model.get("resData");
                            if (hisCountModel != null) {
                                cgmStateMap.put("historyCount", hisCountModel.getHisCount());
                            }
                            cgmMap.put("resData", cgmStateMap);
                            getHistoryDataCountResult.success(cgmMap);
                        }

                    }
                });
    }

    /**
     * 获取历史数据
     *
     * @param startRow
     * @param endRow
     * @param getHistoryDataResult
     */
    public void getHistoryDataAction(Integer startRow, Integer endRow, final Result getHistoryDataResult) {
        Log.d("getHistoryDataAction", "执行成功");
        // This overwrites any earlier history request whose first record has not yet arrived.
        this.getHistoryDataResult = getHistoryDataResult;
        HistoryDataRequestParamModel historyDataRequestParamModel = new HistoryDataRequestParamModel();
        // Both bounds must be non-null.
        historyDataRequestParamModel.setStartRow(startRow);
        historyDataRequestParamModel.setEndRow(endRow);
        // Each request builds its own list with exactly one range, from startRow to endRow.
        this.paramModels = new ArrayList<HistoryDataRequestParamModel>();
        this.paramModels.add(historyDataRequestParamModel);
        BLEClientSDK.getModule(TransmitterPairProxy.class).getGluCGMHistoryData(
                this.paramModels, new GluCGMHistoryDataCallBackImpl() {
                    @Override
                    public void onResGluCGMHistoryDataCallBack(
                            CGMResResultModel cgmResResultModel) {
                        Log.d("历史数据返回getHistoryDataAction", "callback" + cgmResResultModel);
                        // History records with resCode 1000 go out as receiveGluCGMReadingValue,
                        // the same method and map shape as live readings. isHistory tells them
                        // apart. The first result, a record or an error, answers the call with
                        // its resCode, once.
                        final Integer resCode = (Integer) cgmResResultModel.get("resCode");
                        // Both the null check and the clearing run on the UI thread, one after
                        // another. So even if records arrive on several threads, only the first
                        // one replies.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (ZalrivexCgm.this.getHistoryDataResult != null) {
                                    ZalrivexCgm.this.getHistoryDataResult.success(resCode);
                                    ZalrivexCgm.this.getHistoryDataResult = null;
                                }
                            }
                        });
                        // Unboxes resCode, so a record without one throws here, after its reply
                        // has already been posted.
                        if ((int) cgmResResultModel.get("resCode") == CGMResStatue.SUCCESS) {
                            Map<String, Object> cgmValueMap = new HashMap<String, Object>();
                            cgmValueMap.put("resCode", (Integer) cgmResResultModel.get("resCode"));
                            Map<String, Object> cgmValueMapResMap = new HashMap<String, Object>();
                            // A SUCCESS record is taken to carry a ResCGMValueModel. A null
                            // resData throws on the next line.
                            ResCGMValueModel entity = (ResCGMValueModel) cgmResResultModel.get("resData");
                            cgmValueMapResMap.put("idWithinSession", entity.idWithinSession);
                            cgmValueMapResMap.put("isHistory", entity.isHistory);
                            cgmValueMapResMap.put("dateStr", entity.dateStr);
                            cgmValueMapResMap.put("time", entity.time);
                            cgmValueMapResMap.put("value", entity.value);
                            cgmValueMap.put("resData", cgmValueMapResMap);

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Posted to the UI thread because invokeMethod on a
                                    // MethodChannel has to run on the main thread.
                                    methodChannel.invokeMethod("receiveGluCGMReadingValue", cgmValueMap);
                                }
                            });
                        }
                    }

                });
    }

    /**
     * 发射器配对回调接口
     */
    @Override
    public void onResGluCGMPairResultCallBack(
            CGMResResultModel cgmResResultModel) {
        Log.d("发射器配对回调接口onResGluCGMPairResultCallBack", "res:" + cgmResResultModel);
        // Set before anything else, so once this runs the timeout sees a code other than 9999 and
        // stays silent. For example, a SUCCESS result first pushes connect_succeed, then answers
        // the scan with the SUCCESS code.
        this.connectCode = (Integer) cgmResResultModel.get("resCode");
        if (this.connectCode == CGMResStatue.SUCCESS) {
            final Map<String, Object> stateMap = new HashMap<String, Object>();
            stateMap.put("resCode", CGMResStatue.SUCCESS);
            Map<String, Object> resData = new HashMap<String, Object>();
            // The fixed message and status use the same resData shape that
            // onResGluCGMStatueCallBack pushes.
            resData.put("gluCgmStatueMsg", "连接成功");
            resData.put("gluCgmStatue", "connect_succeed");
            stateMap.put("resData", resData);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    methodChannel.invokeMethod("cgmStateChange", stateMap);
                }

            });
        }

        // Any resCode, success or failure, answers the scan. A pairing callback with no scan
        // pending only updates connectCode.
        if (scanResult != null) {
            scanResult.success(connectCode);
            scanResult = null;
        }
    }

    /**
     * 传感器启动结果回调
     */
    @Override
    public void onResGluCGMStartSensorCallBack(CGMResResultModel cgmResResultModel) {
        Log.d("传感器启动结果回调onResGluCGMStartSensorCallBack", "res:" + cgmResResultModel);
        if (startSensorResult != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Unlike the query replies, resData here is the message string itself, not a map.
            map.put("resCode", (Integer) cgmResResultModel.get("resCode"));
            // resMsg 是string类型
            map.put("resData", (String) cgmResResultModel.get("resMsg"));
            startSensorResult.success(map);
            startSensorResult = null;
        }
    }

    /**
     * 设置时间回调
     */
    @Override
    public void onResGluCGMSetTimeCallBack(CGMResResultModel cgmResResultModel) {
        // Only logged. No Result or Dart push depends on this callback.
        Log.d("onResGluCGMSetTimeCallBack", "res:" + cgmResResultModel);
    }

    /**
     * 获取电量回调
     */
    @Override
    public void onResGluCGMBatteryLevelCallBack(
            CGMResResultModel cgmResResultModel) {
        Log.d("获取电量接口返回onResGluCGMBatteryLevelCallBack", "res:" + cgmResResultModel);
        if (getGluCGMBatteryLevelResult != null) {
            Map<String, Object> cgmBatteryLevelMap = new HashMap<String, Object>();
            cgmBatteryLevelMap.put("resCode", (Integer) cgmResResultModel.get("resCode"));
            Map<String, Object> cgmBatteryLevelMapResData = new HashMap<String, Object>();
            // resData is cast to Integer. For example, resData 80 becomes {resCode, resData:
            // {batteryLevel: 80}}.
            cgmBatteryLevelMapResData.put("batteryLevel", (Integer) cgmResResultModel.get("resData"));
            cgmBatteryLevelMap.put("resData", cgmBatteryLevelMapResData);
            Log.d("获取电量接口返回onResGluCGMBatteryLevelCallBack", "cgmBatteryLevelMap:" + cgmBatteryLevelMap);
            getGluCGMBatteryLevelResult.success(cgmBatteryLevelMap);
            getGluCGMBatteryLevelResult = null;
        }
    }

    /**
     * 接收当前值回调
     */
    @Override
    public void onResGluCGMReadingValueCallBack(CGMResResultModel cgmResResultModel) {
        Log.d("接收到新数据onResGluCGMReadingValueCallBack", "res:" + cgmResResultModel);
        // Only SUCCESS readings reach Dart, and any other code is just logged. A missing resCode
        // fails on this unboxing cast.
        if ((int) cgmResResultModel.get("resCode") == CGMResStatue.SUCCESS) {
            Map<String, Object> cgmValueMap = new HashMap<String, Object>();
            cgmValueMap.put("resCode", (Integer) cgmResResultModel.get("resCode"));
            Map<String, Object> cgmValueMapResMap = new HashMap<String, Object>();
            // A SUCCESS reading must carry a ResCGMValueModel. A null resData throws on the next
            // line.
            ResCGMValueModel entity = (ResCGMValueModel) cgmResResultModel.get("resData");
            cgmValueMapResMap.put("idWithinSession", entity.idWithinSession);
            cgmValueMapResMap.put("isHistory", entity.isHistory);
            cgmValueMapResMap.put("dateStr", entity.dateStr);
            cgmValueMapResMap.put("time", entity.time);
            cgmValueMapResMap.put("value", entity.value);
            cgmValueMap.put("resData", cgmValueMapResMap);

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    methodChannel.invokeMethod("receiveGluCGMReadingValue", cgmValueMap);
                }
            });
        }
    }

    /**
     * 发送发射器生产批次回调
     */
    @Override
    public void onSendGluCGMFactoryLotCallBack(CGMResResultModel cgmResResultModel) {
        // Only logged, and nothing here calls sendGluCGMFactoryLot.
        Log.d("onSendGluCGMFactoryLotCallBack", "res:" + cgmResResultModel);
    }

    /**
     * 设备相关状态改变
     */
    @Override
    public void onResGluCGMStatueCallBack(CGMResResultModel cgmResResultModel) {
        Log.d("设备状态回调onResGluCGMStatueCallBack", "res:" + cgmResResultModel);
        // Every status change is pushed to Dart whatever its resCode, unlike readings, which are
        // filtered to SUCCESS.
        final Map<String, Object> stateMap = new HashMap<String, Object>();
        stateMap.put("resCode", (Integer) cgmResResultModel.get("resCode"));
        Map<String, Object> resData = new HashMap<String, Object>();
        // resData is cast to CGMCurStatueModel and dereferenced on every call, so a status model
        // without resData throws before the push.
        CGMCurStatueModel entity = (CGMCurStatueModel) cgmResResultModel.get("resData");
        resData.put("gluCgmStatueMsg", entity.getGluCgmStatueMsg());
        resData.put("gluCgmStatue", entity.getGluCgmStatue());
        stateMap.put("resData", resData);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                methodChannel.invokeMethod("cgmStateChange", stateMap);
            }

        });

    }


}
