/*
 * Declares the transmitter operations a wrapper provides: pairing, scan stop, battery, factory
 * lot, history, calibration, device info, reset, sensor status, sensor start, status and start
 * time. Methods returning an Observable of CGMResResultModel deliver their reply through it. The
 * void methods return nothing, so their results can only come back through a callback. That is
 * either the TransmitterPairCallBack given to setResponseCallback or, for history data, the
 * GluCGMHistoryDataCallBackImpl passed with the request.
 */
package com.zalrivex.blesdklibrary.warpper;

import com.zalrivex.blesdklibrary.api.callback.GluCGMHistoryDataCallBackImpl;
import com.zalrivex.blesdklibrary.api.callback.TransmitterPairCallBack;
import com.zalrivex.blesdklibrary.models.callRequestModel.CalibrationModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.DevicePairModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.GloCgmFactoryLOTModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.HistoryDataRequestParamModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorStartTimeModel;
import com.zalrivex.blesdklibrary.models.callbackModel.StartParamModel;

import io.reactivex.Observable;

import java.util.List;

/**
 * getGluCGMHistoryData takes a list of row ranges. ZalrivexCgm's getHistoryDataAction calls the
 * proxy method of that name with a one-element list for each request.
 */
public interface IWarpper {
    //连接开始
    void pairAndStart(DevicePairModel devicePairModel);

    //开始连接
    void sendGluCGMDevicePair(DevicePairModel devicePairModel);

    //停止扫描
    void sendGluCGMStopScan();

    //获取电量
    void getGluCGMBatteryLevel();

    //工厂批次
    Observable<CGMResResultModel> sendGluCGMFactoryLot(GloCgmFactoryLOTModel gloCgmFactoryLOTModel);

    //历史数据数量
    Observable<CGMResResultModel> getGluCGMHistoryDataCount();

    //获取历史数据
    void getGluCGMHistoryData(List<HistoryDataRequestParamModel> queryDatas, GluCGMHistoryDataCallBackImpl gluCGMHistoryDataCallBackImpl);

    //校准值
    Observable<CGMResResultModel> sendGluCGMCalibration(CalibrationModel calibrationModel);

    //设备信息
    Observable<CGMResResultModel> getGluCGMTransmitterInfo();

    //重置设备
    Observable<CGMResResultModel> resetCGMDevice();

    //获取传感器状态信息
    Observable<CGMResResultModel> getGluCGMSensorStatusInfo();

    //开启传感器
    void sendGluCGMStartSensor(StartParamModel startParamModel);

    //获取cgm状态
    void getGluCGMStatues();

    //获取开始时间
    Observable<CGMResResultModel> getGluCGMSensorStartTime();

    //设置开始时间
    void sendGluCGMSensorStartTime(SensorStartTimeModel sensorStartTimeModel);

    //设置回调
    void setResponseCallback(TransmitterPairCallBack transmitterPairCallBack);
}
