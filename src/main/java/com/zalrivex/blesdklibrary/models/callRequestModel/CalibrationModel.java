/*
 * Calibration request for sendGluCGMCalibration, which rejects any unit other than 1 or 2 before
 * passing the whole model to the service's calibrateSensor.
 */
package com.zalrivex.blesdklibrary.models.callRequestModel;

public class CalibrationModel {
    /**
     * 血糖单位，unit(1:mmol;2:mg)
     */
    public int unit;
    /**
     * 血糖校准值
     */
    public double calibrationValue;

    public double getCalibrationValue() {
        return calibrationValue;
    }

    public int getUnit() {
        return unit;
    }

    public void setCalibrationValue(double calibrationValue) {
        this.calibrationValue = calibrationValue;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
