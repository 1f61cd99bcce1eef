/*
 * Collects scanned devices into the shared DortevexBle device list and reports them to Flutter in
 * two ways. Each scanned device pushes the whole list as JSON through a "scanResultChange" call on
 * the plugin channel. The pending result is answered once: with the list as JSON when the scan
 * stops, or with null when it fails. When name is set, a device advertising exactly that name
 * makes the callback call stopScan.
 */
package com.dortevex.dortevex_ble;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;

import com.alibaba.fastjson.JSON;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DortevexScanCallback<T> extends BleScanCallback<T> {
  MethodChannel.Result result;
  String name;
  boolean resulted = false;

  public DortevexScanCallback(MethodChannel.Result result, String name) {
    this.result = result;
    this.name = name;
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.d("ble-scan-result", "开始扫描...");
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.d("ble-scan-result", "停止扫描...");
    Log.d("ble-scan-result", JSON.toJSONString(DortevexBle.getInstance().bleDevices));

    // resulted keeps the result from being answered twice if both onStop and onScanFailed are
    // reached for one scan.
    if (!resulted) {
      resulted = true;
      result.success(JSON.toJSONString(DortevexBle.getInstance().bleDevices));
    }
  }

  /**
   * This needs API 24 or higher because of the stream used below to look up the address.
   */
  @RequiresApi(api = Build.VERSION_CODES.N)
  @Override
  public void onLeScan(T data, int rssi, byte[] scanRecord) {

    if (name != null) {
      Log.d("ble-scan-device-name", name);
    }

    // Data is assumed to be a DortevexBleDevice. Any other type throws here.
    DortevexBleDevice bleDevice = (DortevexBleDevice) data;
    Log.d("ble-scan-result", bleDevice.getBleAddress());

    // Devices are deduplicated by BLE address, so a device already listed is kept as first seen
    // and a repeat advertisement adds nothing. The list is still pushed to Flutter below either
    // way.
    DortevexBleDevice device = DortevexBle.getInstance().bleDevices.stream().filter(item -> item.getBleAddress().equals(bleDevice.getBleAddress())).findFirst().orElse(null);

    if (device == null) {
      DortevexBle.getInstance().bleDevices.add(bleDevice);
    }

    // A device without a name, or a null name to search for, never matches, because
    // String.equals(null) is false.
    if (bleDevice.getBleName() != null && bleDevice.getBleName().equals(name)) {
      DortevexBle.getInstance().stopScan();
    }

    Map<String, String> map = new HashMap<>();
    map.put("data", JSON.toJSONString(DortevexBle.getInstance().bleDevices));

    DortevexBle.getInstance().methodChannel.invokeMethod("scanResultChange", map);
  }

  @Override
  public void onScanFailed(int errorCode) {
    Log.d("ble-scan-result", "扫描失败..." + errorCode);

    if (!resulted) {
      resulted = true;
      result.success(null);
    }

    super.onScanFailed(errorCode);
  }
}
