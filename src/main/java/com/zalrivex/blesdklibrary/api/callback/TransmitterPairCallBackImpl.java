/*
 * Empty implementation of every TransmitterPairCallBack method, so a caller can subclass it and
 * override only the events it needs; any event not overridden is dropped. Passing an instance to
 * setResponseCallback also gives the wrapper's failure paths a non-null callback.
 */
package com.zalrivex.blesdklibrary.api.callback;

import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;

public class TransmitterPairCallBackImpl implements TransmitterPairCallBack {

    @Override
    public void onResGluCGMStatueCallBack(CGMResResultModel model) {

    }

    @Override
    public void onResGluCGMReadingValueCallBack(CGMResResultModel model) {

    }

    @Override
    public void onResGluCGMBatteryLevelCallBack(CGMResResultModel model) {

    }

    @Override
    public void onResGluCGMPairResultCallBack(CGMResResultModel model) {

    }

    @Override
    public void onSendGluCGMFactoryLotCallBack(CGMResResultModel model) {

    }

    @Override
    public void onResGluCGMSetTimeCallBack(CGMResResultModel model) {

    }

    @Override
    public void onResGluCGMStartSensorCallBack(CGMResResultModel model) {

    }
}
