/*
 * Turns a whole response packet, read as a string from offset 0, into a firmware text; the result
 * is an empty string until data arrives.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class TransmitterFirmwareCommand extends ReadResponse {

    private String result = "";

    public String getResult() {
        return result;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        result = data.getStringValue(0);
    }
}
