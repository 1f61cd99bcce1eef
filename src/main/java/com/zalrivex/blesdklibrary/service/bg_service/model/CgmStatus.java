/*
 * Parses a status packet from the connected device into a time offset, two flag bits, a three-byte
 * status slice and the sender's address, all filled in one onDataReceived call. Before that call,
 * the array and address are null and the flags are false. The two setters let callers override the
 * flags afterwards.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import java.util.Arrays;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class CgmStatus extends ReadResponse {

    private byte[] sensorStatus;
    private int timeOffset;
    private boolean cgmRunning = false;
    public boolean batteryLow;
    private boolean sensorNoDuTo;
    private int factoryStatue;
    public String deviceMac;

    public byte[] getSensorStatus() {
        return sensorStatus;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public boolean isCgmRunning() {
        return cgmRunning;
    }

    public boolean isSensorNoDuTo() {
        return sensorNoDuTo;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        // Little-endian uint16 in bytes 0–1, e.g. 0x2C 0x01 gives 300.
        timeOffset = data.getIntValue(Data.FORMAT_UINT16, 0);
        // A clear bit reads as true, here and in the next line: byte 2 = 0x02 gives cgmRunning
        // true and batteryLow false.
        cgmRunning = getBit(data.getByte(2), 0) == 0 ? true : false;
        batteryLow = getBit(data.getByte(2), 1) == 0 ? true : false;
        // Copies bytes 2, 3 and 4, so sensorStatus[0] is the same byte as the flag bits above and
        // sensorStatus[2] is packet byte 4.
        sensorStatus = Arrays.copyOfRange(data.getValue(), 2, 5);
        sensorNoDuTo = sensorStatus[2] == 0 ? true : false;
        deviceMac = device.getAddress();
    }


    private int getBit(byte b, int position) {
        // Shifts, then masks the low bit: for b = 0x06 and position 1, 0x03 & 1 = 1. Sign
        // extension of a negative byte does not change the low bit.
        return (b >> position) & 1;
    }

    public void setCgmRunning(boolean cgmRunning) {
        this.cgmRunning = cgmRunning;
    }

    public void setSensorNoDuTo(boolean sensorNoDuTo) {
        this.sensorNoDuTo = sensorNoDuTo;
    }
}
