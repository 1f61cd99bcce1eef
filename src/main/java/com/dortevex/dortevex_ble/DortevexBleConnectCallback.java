package com.dortevex.dortevex_ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * A new instance is made for each connect call. resulted makes sure the Flutter Result is answered
 * at most once, while state events go out on every ready, failure or dropped link.
 */
public class DortevexBleConnectCallback<T> extends BleConnectCallback<T> {
    MethodChannel.Result result;
    Activity activity;
    boolean resulted = false;


    public DortevexBleConnectCallback(MethodChannel.Result result, Activity activity) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void onConnectionChanged(T device) {
        if (((DortevexBleDevice) device).isDisconnected() && DortevexBle.getInstance().connectedDevices.remove(device)) {
            Map<String, Object> data = new HashMap<>();
            data.put("deviceId", ((DortevexBleDevice) device).getBleAddress());
            data.put("deviceState", 0);
            DortevexBle.getInstance().methodChannel.invokeMethod("deviceStateChange", data);
        }
    }

    @Override
    public void onConnectCancel(T device) {
        super.onConnectCancel(device);
    }

    /**
     * The device is added to connectedDevices before Dart is told, so later read, write and notify
     * calls can find it. deviceState 2 is sent here and 0 on failure or when the link drops.
     */
    @Override
    public void onReady(T device) {
        Log.d("ble connect", "连接成功");
        DortevexBle.getInstance().connectedDevices.add((DortevexBleDevice) device);
        Log.d("ble connect", "连接---" + DortevexBle.getInstance().connectedDevices.size());
        Map<String, Object> data = new HashMap<>();
        data.put("deviceId", ((DortevexBleDevice) device).getBleAddress());
        data.put("deviceState", 2);
        DortevexBle.getInstance().methodChannel.invokeMethod("deviceStateChange", data);
        if (!resulted) {
            result.success(true);
            resulted = true;
        }

    }

    @Override
    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
        super.onServicesDiscovered(device, gatt);
    }

    @Override
    public void onConnectFailed(T device, int errorCode) {
        super.onConnectFailed(device, errorCode);
        Log.d("ble connect", "连接失败");
        Map<String, Object> data = new HashMap<>();
        data.put("deviceId", ((DortevexBleDevice) device).getBleAddress());
        data.put("deviceState", 0);
        DortevexBle.getInstance().methodChannel.invokeMethod("deviceStateChange", data);
        // If the Result was already answered, a later failure sends only the state event. Any
        // exception here is swallowed.
        try {
            if (!resulted) {
                DortevexBle.getInstance().methodChannel.invokeMethod("connectFailed", ((DortevexBleDevice) device).getBleAddress());
                result.success(false);
                resulted = true;
            }
        } catch (Exception e) {
        }
    }
}
