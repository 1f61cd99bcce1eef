/*
 * Keeps three bytes of a response, either passed to the constructor or copied from packet offsets
 * 2, 3 and 4.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import java.util.Arrays;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class SendKeyResponse extends ReadResponse {

    private byte[] result;

    public SendKeyResponse() {
    }

    public SendKeyResponse(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        // copyOfRange returns a new array, and a packet of at least 2 but fewer than 5 bytes is
        // zero-padded.
        result = Arrays.copyOfRange(data.getValue(), 2, 5);
    }
}
