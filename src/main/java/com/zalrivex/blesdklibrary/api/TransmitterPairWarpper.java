/*
 * Exposes the CGM transmitter operations by forwarding each call to the static
 * BLEClientSDK.bgReaderService, and returns or reports a failure result when that service is null.
 * Results come back in three ways: as an RxJava Observable, through the history callback passed
 * with a call, or through the TransmitterPairCallBack stored by setResponseCallback and also
 * registered with the service. History ranges, calibration units and factory codes are checked
 * before the service is looked at, so bad input is reported even when no service is bound.
 */
package com.zalrivex.blesdklibrary.api;

import app.util.GlucoseUtils;
import app.util.PrefsUtils;

import android.os.Handler;

import com.zalrivex.blesdklibrary.api.callback.GluCGMHistoryDataCallBackImpl;
import com.zalrivex.blesdklibrary.api.callback.TransmitterPairCallBack;
import com.zalrivex.blesdklibrary.models.callRequestModel.CalibrationModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.DevicePairModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.GloCgmFactoryLOTModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.HistoryDataRequestParamModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResStatue;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorStartTimeModel;
import com.zalrivex.blesdklibrary.models.callbackModel.StartParamModel;
import com.zalrivex.blesdklibrary.service.bg_service.cgm.CGMService;
import com.zalrivex.blesdklibrary.warpper.IWarpper;

import io.reactivex.Observable;

import java.util.List;

/**
 * Apart from the callback field this holds no state; each method reads bgReaderService when it is
 * called, so calls take the failure branch only while that static is null.
 */
public class TransmitterPairWarpper implements IWarpper {

    /**
     * Set by setResponseCallback; the battery, pair, set-time and start-sensor methods report
     * their no-service failure through it, so it must be set before those are called.
     */
    private TransmitterPairCallBack responseCallback;

    /**
     * No reading is returned here; the only result produced by this method is the no-service
     * failure sent to responseCallback.
     */
    @Override
    public void getGluCGMBatteryLevel() {
        if (BLEClientSDK.bgReaderService != null) {
            BLEClientSDK.bgReaderService.requestBatteryLevel();
        } else {
            responseCallback.onResGluCGMBatteryLevelCallBack(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public void getGluCGMHistoryData(List<HistoryDataRequestParamModel> params, GluCGMHistoryDataCallBackImpl callBack) {
        // validateRows returning 0 means the ranges pass; 1, 2 and 3 map to the EMPTY,
        // UNREASONABLE and OUT_RANGE history statuses, and any other value sends no callback at
        // all.
        if (GlucoseUtils.validateRows(params) == 0){
            if (BLEClientSDK.bgReaderService != null) {
                BLEClientSDK.bgReaderService.readHistory(params,callBack);
                return;
            } else {
                callBack.onResGluCGMHistoryDataCallBack(CGMResResultModel.handleFailed());
            }
        } else {
            if (GlucoseUtils.validateRows(params)==1) {
                callBack.onResGluCGMHistoryDataCallBack(CGMResResultModel.handleResponse(CGMResStatue.GET_HISTORY_ERROR_EMPTY,"请求区间不能为空"));
            } else if (GlucoseUtils.validateRows(params)==2) {
                callBack.onResGluCGMHistoryDataCallBack(CGMResResultModel.handleResponse(CGMResStatue.GET_HISTORY_ERROR_UNREASONABLE,"请求区间不合规，应从小到大"));
            } else if (GlucoseUtils.validateRows(params)==3) {
                callBack.onResGluCGMHistoryDataCallBack(CGMResResultModel.handleResponse(CGMResStatue.GET_HISTORY_ERROR_OUT_RANGE,"请求区间超出最大历史数据范围"));
            }
        }

    }

    @Override
    public Observable<CGMResResultModel> getGluCGMHistoryDataCount() {
        if (BLEClientSDK.bgReaderService != null) {
            return BLEClientSDK.bgReaderService.getBinder().getHistoryDataCount();
        } else {
            return Observable.just(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public Observable<CGMResResultModel> getGluCGMSensorStartTime() {
        if (BLEClientSDK.bgReaderService != null) {
            return BLEClientSDK.bgReaderService.getSensorStartTime();
        } else {
            return Observable.just(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public Observable<CGMResResultModel> getGluCGMSensorStatusInfo() {
        if (BLEClientSDK.bgReaderService != null) {
            return BLEClientSDK.bgReaderService.getSensorInfo();
        } else {
            return Observable.just(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public void getGluCGMStatues() {
        if (BLEClientSDK.bgReaderService != null) {
            BLEClientSDK.bgReaderService.observeStatus();
        }
    }

    @Override
    public Observable<CGMResResultModel> getGluCGMTransmitterInfo() {
        if (BLEClientSDK.bgReaderService != null) {
            return BLEClientSDK.bgReaderService.getTransmitterVersion();
        } else {
            return Observable.just(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public void pairAndStart(DevicePairModel model) {
        if (BLEClientSDK.bgReaderService != null) {
            PrefsUtils.putString(BLEClientSDK.bgReaderService, "cgm_pin", model.getTransmitterPin());
            BLEClientSDK.bgReaderService.startScanFor(model.getTransmitterLot());
        }
    }

    @Override
    public Observable<CGMResResultModel> resetCGMDevice() {
        CGMResResultModel ret;
        if (BLEClientSDK.bgReaderService != null) {
            BLEClientSDK.bgReaderService.clearPreferences();
            BLEClientSDK.bgReaderService.stopSelf();
            ret = CGMResResultModel.handleSuccess();
        } else {
            ret = CGMResResultModel.handleFailed();
        }
        return Observable.just(ret);
    }

    @Override
    public Observable<CGMResResultModel> sendGluCGMCalibration(CalibrationModel model) {

        if (model.unit != 1&&model.unit != 2) {
            return Observable.just(CGMResResultModel.handleResponse(CGMResStatue.SEND_CALIBRATION_ERROR_UNIT_NO,"发送失败，请明确血糖单位unit(1:mmol;2:mg)"));
        } else {
            if (BLEClientSDK.bgReaderService != null) {
                if (!BLEClientSDK.bgReaderService.isConnected()) {
                    return Observable.just(CGMResResultModel.handleResponse(CGMResStatue.SEND_CALIBRATION_ERROR,"发送失败，发射器未连接"));
                }
                if (!BLEClientSDK.bgReaderService.isSensorActive()) {
                    return Observable.just(CGMResResultModel.handleResponse(CGMResStatue.SEND_CALIBRATION_ERROR,"发送失败，传感器未启动"));
                }
                return BLEClientSDK.bgReaderService.calibrateSensor(model);
            } else {
                return Observable.just(CGMResResultModel.handleFailed());
            }
        }

    }

    @Override
    public void sendGluCGMDevicePair(DevicePairModel model) {
        if (BLEClientSDK.bgReaderService != null) {
            PrefsUtils.putString(BLEClientSDK.bgReaderService, "cgm_pin", model.getTransmitterPin());
            PrefsUtils.putString(BLEClientSDK.bgReaderService, "transmitter_id_key", model.getTransmitterLot());
            BLEClientSDK.bgReaderService.startScanFor(model.getTransmitterLot());
        } else {
            responseCallback.onResGluCGMPairResultCallBack(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public Observable<CGMResResultModel> sendGluCGMFactoryLot(GloCgmFactoryLOTModel model) {
        if (model == null || !GlucoseUtils.isValidNumber(model.getGloCGMFactoryLot())) {
            return Observable.just(CGMResResultModel.handleResponse(CGMResStatue.SEND_FACTORY_LOT_ERROR,"工厂校准码不正确"));
        } else {
            if (BLEClientSDK.bgReaderService != null) {
                return BLEClientSDK.bgReaderService.setFactoryCalibrationCode(Integer.valueOf(model.getGloCGMFactoryLot()));
            } else {
                return Observable.just(CGMResResultModel.handleFailed());
            }
        }

    }

    @Override
    public void sendGluCGMSensorStartTime(SensorStartTimeModel model) {
        if (BLEClientSDK.bgReaderService != null) {
            BLEClientSDK.bgReaderService.setSensorTime(model);
        } else {
            responseCallback.onResGluCGMSetTimeCallBack(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public void sendGluCGMStartSensor(StartParamModel model) {
        if (BLEClientSDK.bgReaderService != null && model != null && model.getSensorLot() != null) {
            BLEClientSDK.bgReaderService.startSensor(model.getStartTime(), model.getSensorLot(), false);
        } else {
            responseCallback.onResGluCGMStartSensorCallBack(CGMResResultModel.handleFailed());
        }
    }

    @Override
    public void sendGluCGMStopScan() {
        if (BLEClientSDK.bgReaderService != null)
            BLEClientSDK.bgReaderService.stopScanAndBroadcast("alexpr.scanning_canceled");
    }

    @Override
    public void setResponseCallback(TransmitterPairCallBack responseCallback) {

        this.responseCallback = responseCallback;
        if (BLEClientSDK.bgReaderService == null) {
            // The service may not be bound yet; retry once after a short delay, if it is bound by then
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BLEClientSDK.bgReaderService != null)
                        BLEClientSDK.bgReaderService.setPairCallback(responseCallback);
                }
            },1000L);
        } else {
            BLEClientSDK.bgReaderService.setPairCallback(responseCallback);
        }

    }
}
