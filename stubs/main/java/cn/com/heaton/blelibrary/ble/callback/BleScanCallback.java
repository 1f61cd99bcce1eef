// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): what Ble tells of one scan.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    public void onStart() {
    }

    /** The scan ended: its period passed or stopScan was called. */
    public void onStop() {
    }

    /** One sighting: the device (address and advertised name), its rssi and its advertising record. */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onScanFailed(int errorCode) {
    }
}
