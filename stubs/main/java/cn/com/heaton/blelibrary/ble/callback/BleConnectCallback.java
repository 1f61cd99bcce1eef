// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): what Ble tells of one link.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {
    /** The link came up or ended: see the device's isDisconnected(). */
    public abstract void onConnectionChanged(T device);

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /** Connected and services discovered: the device can be read, written and notified. */
    public abstract void onReady(T device);

    public void onConnectFailed(T device, int errorCode) {
    }
}
