/*
 * Holds one history record count, which is 0 until setHisCount is called.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

public class HisCountModel {
    private int hisCount;

    public int getHisCount() {
        return hisCount;
    }

    public void setHisCount(int hisCount) {
        this.hisCount = hisCount;
    }
}
