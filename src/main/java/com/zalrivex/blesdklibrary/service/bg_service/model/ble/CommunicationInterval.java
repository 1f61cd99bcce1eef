/*
 * Reads one unsigned byte at offset 1 of a response packet as an interval, 0–255; byte 0 is
 * skipped and the getter returns 0 until data arrives.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class CommunicationInterval extends ReadResponse {

    private int communicationInterval;

    public int getCommunicationInterval() {
        return communicationInterval;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        communicationInterval = data.getIntValue(Data.FORMAT_UINT8, 1);
    }
}
