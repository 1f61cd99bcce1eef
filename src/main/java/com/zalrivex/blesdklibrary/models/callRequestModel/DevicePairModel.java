/*
 * Pairing request: sendGluCGMDevicePair stores the PIN and transmitter lot in preferences and
 * scans for the lot, while pairAndStart stores only the PIN before scanning. The fields are plain
 * strings with no validation here.
 */
package com.zalrivex.blesdklibrary.models.callRequestModel;

public class DevicePairModel {

    private String transmitterLot;
    private String transmitterPin;
    private String sensorLot;

    public String getSensorLot() {
        return sensorLot;
    }

    public String getTransmitterLot() {
        return transmitterLot;
    }

    public String getTransmitterPin() {
        return transmitterPin;
    }

    public void setSensorLot(String sensorLot) {
        this.sensorLot = sensorLot;
    }

    public void setTransmitterLot(String transmitterLot) {
        this.transmitterLot = transmitterLot;
    }

    public void setTransmitterPin(String transmitterPin) {
        this.transmitterPin = transmitterPin;
    }
}
