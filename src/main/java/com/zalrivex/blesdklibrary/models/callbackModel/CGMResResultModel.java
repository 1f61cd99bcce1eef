/*
 * Builds callback results as string-keyed maps. Each map holds an int code under resCode, a
 * message under resMsg and, optionally, a payload under resData. The static factories pair codes
 * from CGMResStatue with fixed messages, so receivers read results by key rather than through
 * fields.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

import java.util.HashMap;

public class CGMResResultModel extends HashMap<String, Object> {

    /**
     * The keys are public so receivers can read entries with get(CODE_TAG) and the like; the code
     * is stored boxed as an Integer.
     */
    public static final String CODE_TAG = "resCode";
    public static final String MSG_TAG = "resMsg";
    public static final String DATA_TAG = "resData";

    public CGMResResultModel() {
    }

    /**
     * Leaves resData absent rather than null, so containsKey(DATA_TAG) tells this form apart from
     * the three-argument one.
     */
    public CGMResResultModel(int resCode, String resMsg) {
        super.put(CODE_TAG, resCode);
        super.put(MSG_TAG, resMsg);
    }

    public CGMResResultModel(int resCode, String resMsg, Object data) {
        super.put(CODE_TAG, resCode);
        super.put(MSG_TAG, resMsg);
        super.put(DATA_TAG, data);
    }

    public static CGMResResultModel handleBluetooth() {
        return new CGMResResultModel(CGMResStatue.FAILED_BLUETOOTH, "蓝牙不可用");
    }

    public static CGMResResultModel handleFailed() {
        return new CGMResResultModel(CGMResStatue.FAILED, "处理失败");
    }

    /**
     * Stores whatever workCode the caller passes, with the same message as handleSuccess and no
     * data entry.
     */
    public static CGMResResultModel handleNotConnect(int workCode) {
        return new CGMResResultModel(workCode, "处理成功");
    }

    public static CGMResResultModel handleResponse(int code, String msg) {
        return new CGMResResultModel(code, msg);
    }

    public static CGMResResultModel handleSuccess() {
        return new CGMResResultModel(CGMResStatue.SUCCESS, "处理成功");
    }

    public static CGMResResultModel handleSuccess(Object data) {
        return new CGMResResultModel(CGMResStatue.SUCCESS, "处理成功", data);
    }
}
