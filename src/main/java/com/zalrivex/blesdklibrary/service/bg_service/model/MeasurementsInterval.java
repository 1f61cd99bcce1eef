/*
 * Reads two one-byte settings from a response packet as unsigned values at offsets 2 and 3, each
 * 0–255; bytes 0 and 1 are skipped.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class MeasurementsInterval extends ReadResponse {

    private int currentMeasurementInterval;
    private int sensorWarmTime;

    public int getCurrentMeasurementInterval() {
        return currentMeasurementInterval;
    }

    public int getSensorWarmTime() {
        return sensorWarmTime;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        // Both reads need a packet of at least 4 bytes, and until onDataReceived runs both getters
        // return 0.
        currentMeasurementInterval = data.getIntValue(Data.FORMAT_UINT8, 2);
        sensorWarmTime = data.getIntValue(Data.FORMAT_UINT8, 3);
    }
}
