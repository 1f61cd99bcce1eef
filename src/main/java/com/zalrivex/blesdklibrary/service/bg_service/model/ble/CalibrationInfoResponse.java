/*
 * Holds a response either built from a given byte array or parsed from a packet, keeping both a
 * trimmed body and a four-byte result.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import java.util.Arrays;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class CalibrationInfoResponse extends ReadResponse {

    public byte[] calibrationParams;

    private byte[] result;

    public CalibrationInfoResponse() {
    }

    public CalibrationInfoResponse(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        // Drops two bytes at each end, so a 20-byte packet gives bytes 2–17 (16 bytes). The result
        // below overlaps the first four of them, and a packet under 4 bytes makes this copyOfRange
        // throw.
        calibrationParams = Arrays.copyOfRange(data.getValue(), 2, data.getValue().length - 2);
        result = Arrays.copyOfRange(data.getValue(), 2, 6);
    }
}
