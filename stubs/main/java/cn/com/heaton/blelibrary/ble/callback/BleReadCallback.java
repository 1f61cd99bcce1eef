// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): the answer to one read.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleReadCallback<T> {
    /** characteristic.getValue() holds the bytes read. */
    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {
    }

    public void onReadFailed(T device, int failedCode) {
    }
}
