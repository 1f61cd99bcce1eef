/*
 * Extends the library's device object with the last read, write, notify and connect callbacks made
 * for it, so removeAllCallback can cancel them through the shared Ble instance once the link is
 * closed.
 */
package com.dortevex.dortevex_ble;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public class DortevexBleDevice extends BleDevice {
    //新增成员变量
    DortevexBleReadCallback readCallback;
    DortevexBleWriteCallback writeCallback;
    DortevexBleNotifyCallback notifyCallback;
    DortevexBleConnectCallback callback;

    public DortevexBleDevice(String address, String name) {
        super(address, name);
    }

    public void removeAllCallback() {
        DortevexBle.getInstance().ble.cancelCallback(callback);
        DortevexBle.getInstance().ble.cancelCallback(readCallback);
        DortevexBle.getInstance().ble.cancelCallback(writeCallback);
        DortevexBle.getInstance().ble.cancelCallback(notifyCallback);
    }


}
