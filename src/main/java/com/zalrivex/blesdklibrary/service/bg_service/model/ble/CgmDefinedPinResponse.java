/*
 * Carries a response whose result is bytes 2–5 of the packet, or an array passed to the
 * constructor. It also holds a firmware string that is never read from the packet and is set only
 * through the chained setter.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import java.util.Arrays;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class CgmDefinedPinResponse extends ReadResponse {

    public String sensorFirmware;

    private byte[] result;

    public CgmDefinedPinResponse() {
    }

    public CgmDefinedPinResponse(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        // copyOfRange zero-pads when the packet has at least 2 but fewer than 6 bytes.
        result = Arrays.copyOfRange(data.getValue(), 2, 6);
    }

    public CgmDefinedPinResponse setSensorFirmware(String sensorFirmware) {
        this.sensorFirmware = sensorFirmware;
        return this;
    }
}
