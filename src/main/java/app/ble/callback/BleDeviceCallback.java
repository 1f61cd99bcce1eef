package app.ble.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import app.ble.base.BleEventListener;
import app.model.SensorRecord;

public interface BleDeviceCallback extends BleEventListener {
    /**
     * Called when deviceService has been successfully connected.
     *
     * @param device the connected device
     */
    void onConnected(@NonNull BluetoothDevice device);

    /**
     * Called when deviceService has been disconnected.
     */
    void onDisconnected(@NonNull BluetoothDevice device);

    /**
     * Called when deviceService error occurred.
     */
    void onError(@NonNull BluetoothDevice device);

    /**
     * Called when timeout limit reached.
     */
    void onTimeout(@NonNull BluetoothDevice device);

    void onDataReceived(@NonNull BluetoothDevice device, SensorRecord sensorRecord);
}
