/*
 * Defines how BLE device code reports to its listener: connection changes, errors and timeouts,
 * each received sensor record, and the outcome of Record Access Control Point operations. Because
 * it extends BleEventListener, an implementer also receives the library's manager and battery
 * callbacks. Every method carries the device it concerns, so one listener can serve several
 * devices.
 */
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

    /**
     * Called when a Record Access Control Point operation has completed.
     */
    void onOperationCompleted(@NonNull BluetoothDevice device);

    /**
     * Called when a Record Access Control Point operation has been aborted.
     */
    void onOperationAborted(@NonNull BluetoothDevice device);

    /**
     * Called when the device does not support the requested operation.
     */
    void onOperationNotSupported(@NonNull BluetoothDevice device);

    /**
     * Called when a Record Access Control Point operation has failed.
     */
    void onOperationFailed(@NonNull BluetoothDevice device);
}
