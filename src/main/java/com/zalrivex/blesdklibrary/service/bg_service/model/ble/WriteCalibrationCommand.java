/*
 * Reads the unsigned byte at offset 2 of a response packet as its result, 0–255, and leaves 0
 * until onDataReceived runs.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class WriteCalibrationCommand extends ReadResponse {

    private int result;

    public int getResult() {
        return result;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        result = data.getIntValue(Data.FORMAT_UINT8, 2);
    }
}
