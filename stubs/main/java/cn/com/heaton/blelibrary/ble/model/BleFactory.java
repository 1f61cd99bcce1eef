// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): makes the device objects
// that Ble hands to the callbacks, one per address.
package cn.com.heaton.blelibrary.ble.model;

public abstract class BleFactory<T extends BleDevice> {
    public abstract T create(String address, String name);
}
