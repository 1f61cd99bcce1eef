/*
 * Factory calibration code kept as a string; sendGluCGMFactoryLot checks that it is numeric and
 * converts it with Integer.valueOf before sending.
 */
package com.zalrivex.blesdklibrary.models.callRequestModel;

public class GloCgmFactoryLOTModel {

    /**
     * 工厂校准码
     */
    private String gloCGMFactoryLot;

    public String getGloCGMFactoryLot() {
        return gloCGMFactoryLot;
    }

    public void setGloCGMFactoryLot(String gloCGMFactoryLot) {
        this.gloCGMFactoryLot = gloCGMFactoryLot;
    }
}
