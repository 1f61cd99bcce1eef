/*
 * Turns a whole response packet, read as a string from offset 0, into a firmware text; until data
 * arrives the result is "-", the same value getAsDate in SessionStartTime accepts as a version
 * that keeps the raw month.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class SensorFirmwareCommand extends ReadResponse {

    private String result = "-";

    public String getResult() {
        return result;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        //noinspection ConstantConditions
        result = data.getStringValue(0);
    }
}
