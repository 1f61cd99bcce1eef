/*
 * Single-method listener for the result of a history-data read.
 */
package com.zalrivex.blesdklibrary.api.callback;

import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;

public interface GluCGMHistoryDataCallBack {
    void onResGluCGMHistoryDataCallBack(CGMResResultModel model);
}
