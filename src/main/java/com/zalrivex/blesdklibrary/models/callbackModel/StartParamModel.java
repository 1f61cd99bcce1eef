/*
 * Groups a sensor lot, a factory lot and a start time, each null until its setter is called.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

import java.util.Date;

public class StartParamModel {

    private String sensorLot;
    private Date startTime;
    private String factoryLot;

    public String getFactoryLot() {
        return factoryLot;
    }

    public String getSensorLot() {
        return sensorLot;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setFactoryLot(String factoryLot) {
        this.factoryLot = factoryLot;
    }

    public void setSensorLot(String sensorLot) {
        this.sensorLot = sensorLot;
    }

    /**
     * Keeps the Date reference itself, so later changes to that Date object also change this
     * model's start time.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
