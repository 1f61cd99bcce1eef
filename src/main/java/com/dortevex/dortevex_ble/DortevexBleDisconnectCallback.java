/*
 * Answers one disconnect request: the device is removed from connectedDevices before
 * ble.disconnect is called, and this callback finishes the job when the library reports the
 * disconnected state. It ignores ready and failure events. Unlike the connect callback, it answers
 * the Result on every disconnected change it sees.
 */
package com.dortevex.dortevex_ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Made for each disconnect call and passed to ble.disconnect.
 */
public class DortevexBleDisconnectCallback<T> extends BleConnectCallback<T> {
    MethodChannel.Result result;
    Activity activity;
    boolean resulted = false;

    public DortevexBleDisconnectCallback(MethodChannel.Result result, Activity activity) {
        this.activity = activity;
        this.result = result;
    }

    /**
     * Only a change into the disconnected state completes the request. In order: the device is out
     * of connectedDevices (disconnect already took it out), Dart gets deviceState 0, the Result is
     * answered, then the device's stored callbacks are cancelled.
     */
    @Override
    public void onConnectionChanged(T device) {
        DortevexBleDevice d = (DortevexBleDevice) device;
        if (d.isDisconnected()) {
            Log.d("ble disconnect", "断开连接成功");
            DortevexBle.getInstance().connectedDevices.remove(device);
            Log.d("ble connect", "连接---" + DortevexBle.getInstance().connectedDevices.size());
            Map<String, Object> data = new HashMap<>();
            data.put("deviceId", d.getBleAddress());
            data.put("deviceState", 0);
            DortevexBle.getInstance().methodChannel.invokeMethod("deviceStateChange", data);
            resulted = true;
            result.success(true);
            // Cancelling comes last, after Dart has been answered, so the read, write and notify
            // callbacks kept on the device stop getting events.
            d.removeAllCallback();
        }

    }

    @Override
    public void onConnectCancel(T device) {
        super.onConnectCancel(device);
    }

    @Override
    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
        super.onServicesDiscovered(device, gatt);
    }

    /**
     * Left empty so that a disconnect request never reports a ready state.
     */
    @Override
    public void onReady(T device) {

    }

    @Override
    public void onConnectFailed(T device, int errorCode) {
        super.onConnectFailed(device, errorCode);

    }
}
