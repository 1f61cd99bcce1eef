/*
 * Reads a count from a response packet as a little-endian uint16 at offsets 2–3, so 0x10 0x00
 * gives 16; the count ranges up to 65535 and stays 0 until data arrives.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class RecordsCountResponse extends ReadResponse {
    private int count;

    public RecordsCountResponse() {
    }

    public int getCount() {
        return count;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        count = data.getIntValue(Data.FORMAT_UINT16, 2);
    }
}
