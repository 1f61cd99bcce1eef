/*
 * Answers one read request. The characteristic value from a successful read goes to Dart as a list
 * of unsigned ints, and a failed read sends an empty list. The reply is posted to the UI thread,
 * and resulted makes sure the Result is answered at most once.
 */
package com.dortevex.dortevex_ble;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class DortevexBleReadCallback<T> extends BleReadCallback<T> {
    MethodChannel.Result result;
    Activity activity;
    boolean resulted = false;

    public DortevexBleReadCallback(MethodChannel.Result result, Activity activity){
        this.result = result;
        this.activity = activity;
    }
    @Override
    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {
        super.onReadSuccess(device, characteristic);
        // The value is logged as hex before it is converted.
        Log.d("Dortevex ble 读取数据",ByteUtils.bytes2HexStr(characteristic.getValue()));
        this.invokeResult(bytesToList(characteristic.getValue()));
    }

    /**
     * Same conversion as in the notify callback: masking with 0xff maps byte -128 to 128 and -1 to
     * 255.
     */
    public List<Integer> bytesToList(byte[] bytes) {
        List<Integer> data = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            data.add(bytes[i] & 0xff);
        }
        return data;
    }

    @Override
    public void onReadFailed(T device, int failedCode) {
        super.onReadFailed(device, failedCode);
        Log.d("Dortevex ble 读取数据","读取数据失败"+failedCode);
        // Dart cannot tell this empty list apart from the one read sends when the device is not
        // connected.
        this.invokeResult(new ArrayList<Integer>());
    }

    private void invokeResult(List data){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted runnables run one after another on the UI thread, so only the first one
                // answers and any later one is ignored.
                if(!resulted){
                    result.success(data);
                    resulted = true;
                }
            }
        });

    }
}
