/*
 * Listener set through TransmitterPairWarpper.setResponseCallback, which hands it to the CGM
 * service; the wrapper itself calls the battery, pair, set-time and start-sensor methods with
 * failure results.
 */
package com.zalrivex.blesdklibrary.api.callback;

import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;

public interface TransmitterPairCallBack {
    void onResGluCGMStatueCallBack(CGMResResultModel model);
    void onResGluCGMReadingValueCallBack(CGMResResultModel model);
    void onResGluCGMBatteryLevelCallBack(CGMResResultModel model);
    void onResGluCGMPairResultCallBack(CGMResResultModel model);
    void onSendGluCGMFactoryLotCallBack(CGMResResultModel model);
    void onResGluCGMSetTimeCallBack(CGMResResultModel model);
    void onResGluCGMStartSensorCallBack(CGMResResultModel model);
}
