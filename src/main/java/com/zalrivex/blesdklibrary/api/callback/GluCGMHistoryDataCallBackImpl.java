/*
 * Empty implementation of the history listener; callers subclass it and override the one method to
 * receive results.
 */
package com.zalrivex.blesdklibrary.api.callback;

import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;

public class GluCGMHistoryDataCallBackImpl implements GluCGMHistoryDataCallBack {
    @Override
    public void onResGluCGMHistoryDataCallBack(CGMResResultModel model) {

    }
}
