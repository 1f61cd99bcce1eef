// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): a peripheral as the library
// hands it to every callback (made by the Options' BleFactory); Ble keeps its connection state.
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {
    private final String address;
    private final String name;
    private boolean connected;

    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getBleAddress() {
        return address;
    }

    public String getBleName() {
        return name;
    }

    public boolean isDisconnected() {
        return !connected;
    }

    /** Set by Ble when the link comes up or ends (not a getter, so it stays out of JSON). */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
