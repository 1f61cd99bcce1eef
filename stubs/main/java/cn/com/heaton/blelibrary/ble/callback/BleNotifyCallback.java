// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): the answer to enabling
// notifications (the 2902 descriptor written), then each notification until the callback is cancelled.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {
    /** One notification: characteristic.getValue() holds its bytes. */
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {
    }

    public abstract void onNotifyFailed(T device, int failedCode);
}
