/*
 * Holds a snapshot of sensor state: raw status bytes, a time offset, the device MAC, and running,
 * battery and sensorNoDuTo flags. Callers build it up through setters and read it back through
 * getters. toString renders the status bytes element by element for logging.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

import java.util.Arrays;

public class SensorInfoModel {

    private boolean sensorNoDuTo;
    private byte[] sensorStatue; // 传感器状态
    private int timeOffset; // 时间偏移量
    private String deviceMac; // Mac
    private boolean cgmRunning; // 是否运行
    private boolean batteryLow; // 电池量是否低

    private int factoryStatue;

    public String getDeviceMac() {
        return deviceMac;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through the result show up in
     * this model.
     */
    public byte[] getSensorStatue() {
        return sensorStatue;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public boolean isBatteryLow() {
        return batteryLow;
    }

    public boolean isCgmRunning() {
        return cgmRunning;
    }

    public boolean isSensorNoDuTo() {
        return sensorNoDuTo;
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    public void setCgmRunning(boolean cgmRunning) {
        this.cgmRunning = cgmRunning;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setSensorNoDuTo(boolean sensorNoDuTo) {
        this.sensorNoDuTo = sensorNoDuTo;
    }

    /**
     * Keeps the caller's array reference, so later writes to that array also change this model.
     */
    public void setSensorStatue(byte[] sensorStatue) {
        this.sensorStatue = sensorStatue;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Arrays.toString prints the status bytes one by one, for example [1, 0], and prints null when
     * no array was set; factoryStatue is not part of the output.
     */
    @Override
    public String toString() {
        return "SensorInfoModel{" +
                "timeOffset=" + timeOffset +
                ", cgmRunning=" + cgmRunning +
                ", batteryLow=" + batteryLow +
                ", deviceMac='" + deviceMac + '\'' +
                ", sensorNoDuTo=" + sensorNoDuTo +
                ", sensorStatue=" + Arrays.toString(sensorStatue) +
                '}';
    }
}
