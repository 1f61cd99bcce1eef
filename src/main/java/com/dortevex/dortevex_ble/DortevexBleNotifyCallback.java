/*
 * Turns the library's notify events into Flutter messages. Setup success or failure answers the
 * setNotify Result once. After that, each characteristic change is converted to unsigned ints and
 * sent to the event sink. All Flutter calls move to the UI thread through the activity, because
 * channel replies and events must be sent from the platform main thread.
 */
package com.dortevex.dortevex_ble;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DortevexBleNotifyCallback<T> extends BleNotifyCallback<T> {
    MethodChannel.Result result;
    Activity activity;
    boolean resulted = false;

    @Override
    public void onChanged(T device, BluetoothGattCharacteristic characteristic) {
        Log.d("onChanged----", String.valueOf(characteristic.getValue()));
        // Each change is sent as a list of 0–255 ints, which crosses the channel as a plain Dart
        // list.
        this.invokeNotify(bytesToList(characteristic.getValue()), ((DortevexBleDevice) device).getBleAddress());
    }


    public DortevexBleNotifyCallback(MethodChannel.Result result, Activity activity) {
        this.result = result;
        this.activity = activity;
    }

    @Override
    public void onNotifySuccess(T device) {
        super.onNotifySuccess(device);
        Log.d("notify Data", "notify 成功");
        invokeResult(true);
    }


    private void invokeNotify(List data, final String bleAddress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("notify Data", "开始Notify write后的数据");
                Map<String, Object> map = new HashMap<>();
                map.put("data", data);
                map.put("bleAddress", bleAddress);
                // Until Dart listens on the event channel the sink is null, and notifications that
                // arrive before then are dropped.
                if (DortevexBle.getInstance().sink != null) {
                    DortevexBle.getInstance().sink.success(data);
                }
            }
        });

    }

    private void invokeResult(final boolean data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("notify Data", "notify设置成功");
                // Guards against answering twice, for example when a failure follows a success on
                // the same callback, which would make the Result throw.
                if (!resulted) {
                    result.success(data);
                    resulted = true;
                }
            }
        });

    }

    @Override
    public void onNotifyFailed(T device, int errorCode) {
        Log.d("notify Data", "notify 失败" + errorCode);
        invokeResult(false);
    }

    /**
     * Masking undoes Java's signed bytes. Byte -1 (0xFF) becomes 255, and 0x7F stays 127.
     */
    public List<Integer> bytesToList(byte[] bytes) {
        List<Integer> data = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            data.add(bytes[i] & 0xff);
        }
        return data;
    }

}
