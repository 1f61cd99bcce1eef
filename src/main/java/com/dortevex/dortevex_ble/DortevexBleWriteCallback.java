/*
 * Turns the BLE library's write callback into a single answer for a Flutter method call. A
 * successful write answers true and a failed one answers false. Each answer is posted to the
 * activity's UI thread, and the resulted flag lets only the first outcome through, so any later
 * success or failure is dropped.
 */
package com.dortevex.dortevex_ble;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;

import io.flutter.plugin.common.MethodChannel;

public class DortevexBleWriteCallback<T> extends BleWriteCallback<T> {
    MethodChannel.Result result;
    Activity activity;

    boolean resulted = false;

    public DortevexBleWriteCallback(MethodChannel.Result result, Activity activity) {
        this.result = result;
        this.activity = activity;
    }

    @Override
    public void onWriteSuccess(T data, BluetoothGattCharacteristic characteristic) {
        Log.d("dortevex-ble-write", "写入数据成功");

        invokeResult(true);
    }

    @Override
    public void onWriteFailed(T device, int failedCode) {
        Log.d("dortevex-ble-write", "写入数据失败");

        invokeResult(false);
    }

    private void invokeResult(boolean data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This check and the flag set below run on the UI thread. Posted runnables
                // therefore run one after another, and the second finds resulted already true.
                if (!resulted) {
                    result.success(data);
                    resulted = true;
                }
            }
        });
    }
}
