/*
 * Implements IWarpper by forwarding every call unchanged to one TransmitterPairWarpper, which each
 * proxy creates for itself. Arguments pass straight through, and Observables come back exactly as
 * the wrapper returns them.
 */
package com.zalrivex.blesdklibrary.api;

import com.zalrivex.blesdklibrary.api.callback.GluCGMHistoryDataCallBackImpl;
import com.zalrivex.blesdklibrary.api.callback.TransmitterPairCallBack;
import com.zalrivex.blesdklibrary.models.callRequestModel.CalibrationModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.DevicePairModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.GloCgmFactoryLOTModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.HistoryDataRequestParamModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorStartTimeModel;
import com.zalrivex.blesdklibrary.models.callbackModel.StartParamModel;
import com.zalrivex.blesdklibrary.warpper.IWarpper;

import io.reactivex.Observable;

import java.util.List;

public class TransmitterPairProxy implements IWarpper {
    /**
     * This field is public, so callers can also reach the wrapper directly, past the proxy.
     */
    public TransmitterPairWarpper transmitterPairWarpper=new TransmitterPairWarpper();

    @Override
    public void getGluCGMBatteryLevel() {
        transmitterPairWarpper.getGluCGMBatteryLevel();
    }

    @Override
    public void getGluCGMHistoryData(List<HistoryDataRequestParamModel> requestParamModels, GluCGMHistoryDataCallBackImpl dataCallBack) {
        transmitterPairWarpper.getGluCGMHistoryData(requestParamModels, dataCallBack);
    }

    @Override
    public Observable<CGMResResultModel> getGluCGMHistoryDataCount() {
        return transmitterPairWarpper.getGluCGMHistoryDataCount();
    }

    @Override
    public Observable<CGMResResultModel> getGluCGMSensorStartTime() {
        return transmitterPairWarpper.getGluCGMSensorStartTime();
    }

    @Override
    public Observable<CGMResResultModel> getGluCGMSensorStatusInfo() {
        return transmitterPairWarpper.getGluCGMSensorStatusInfo();
    }

    @Override
    public void getGluCGMStatues() {
        transmitterPairWarpper.getGluCGMStatues();
    }

    @Override
    public Observable<CGMResResultModel> getGluCGMTransmitterInfo() {
        return transmitterPairWarpper.getGluCGMTransmitterInfo();
    }

    @Override
    public void pairAndStart(DevicePairModel pairModel) {
        transmitterPairWarpper.pairAndStart(pairModel);
    }

    @Override
    public Observable<CGMResResultModel> resetCGMDevice() {
        return transmitterPairWarpper.resetCGMDevice();
    }

    @Override
    public Observable<CGMResResultModel> sendGluCGMCalibration(CalibrationModel calibrationModel) {
        return transmitterPairWarpper.sendGluCGMCalibration(calibrationModel);
    }

    @Override
    public void sendGluCGMDevicePair(DevicePairModel pairModel) {
        transmitterPairWarpper.sendGluCGMDevicePair(pairModel);
    }

    @Override
    public Observable<CGMResResultModel> sendGluCGMFactoryLot(GloCgmFactoryLOTModel requestParamModels) {
        return transmitterPairWarpper.sendGluCGMFactoryLot(requestParamModels);
    }

    @Override
    public void sendGluCGMSensorStartTime(SensorStartTimeModel model) {
        transmitterPairWarpper.sendGluCGMSensorStartTime(model);
    }

    @Override
    public void sendGluCGMStartSensor(StartParamModel model) {
        transmitterPairWarpper.sendGluCGMStartSensor(model);
    }

    @Override
    public void sendGluCGMStopScan() {
        transmitterPairWarpper.sendGluCGMStopScan();
    }

    @Override
    public void setResponseCallback(TransmitterPairCallBack pairCallBack) {
         transmitterPairWarpper.setResponseCallback(pairCallBack);
    }
}
