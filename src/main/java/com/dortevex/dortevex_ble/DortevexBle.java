/*
 * Holds the single BLE state that the Flutter plugin and every callback share: the library
 * instance, the UUID strings set by config, the devices of the latest scan and the devices that
 * reached ready. The plugin calls the setters first and then init, which parses the stored UUID
 * strings, so config must come before init. connect first looks the address up in bleDevices.
 * read, write, disconnect and notify act only on devices in connectedDevices, which the connect
 * and disconnect callbacks keep up to date. Each operation hands its MethodChannel.Result to a new
 * callback object, and the device keeps that object so it can be cancelled later.
 */
package com.dortevex.dortevex_ble;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.Options;
import cn.com.heaton.blelibrary.ble.model.BleFactory;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class DortevexBle {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one state.
     */
    private static DortevexBle instance = new DortevexBle();

    private DortevexBle() {
    }

    public static DortevexBle getInstance() {
        return instance;
    }

    /**
     * Public because DortevexBleDevice.removeAllCallback reaches it to cancel callbacks. It stays
     * null until init runs.
     */
    public Ble ble;
    private Options bleOptions;
    private Application application;
    private Activity activity;
    private String serviceUUID;
    private String characteristicUUID;
    private String notifyUUId;
    private MethodChannel.Result result;

    /**
     * Searched by connect through getDeviceByAddress. scan replaces it with an empty set on each
     * call.
     */
    HashSet<DortevexBleDevice> bleDevices = new HashSet<>();
    /**
     * Filled by the connect callback's onReady and emptied when a link drops or disconnect runs.
     * Address lookups for read, write, notify and disconnect search only this set.
     */
    HashSet<DortevexBleDevice> connectedDevices = new HashSet<>();

    /**
     * Set when Dart starts listening on the event channel. The notify callback pushes notification
     * data through it.
     */
    public EventChannel.EventSink sink;
    public MethodChannel methodChannel;

    /**
     * Needs the UUID strings from config, because they are parsed here. Calling init again first
     * releases the previous library instance, so there is never more than one.
     */
    public void init(Application app, Activity activity) {
        if (ble != null) {
            ble.released();
            ble = null;
        }
        application = app;
        this.activity = activity;
        // Both timeouts are 20 * 1000 = 20000 ms, that is 20 seconds. The library also drops
        // repeated scan results and allows up to 7 links at once.
        ble = Ble.options()
                .setLogBleEnable(true)//设置日志打开
                .setThrowBleException(true)//会抛出异常
                .setAutoConnect(false)//不自动连接
                .setIgnoreRepeat(true)
                .setConnectTimeout(20 * 1000)//设置连接超时时长
                .setMaxConnectNum(7)//设置最大连接数
                .setScanPeriod(20 * 1000)//设置扫描时长
                .setUuidService(UUID.fromString(serviceUUID)) //设置自己要过滤的 UUID
                .setUuidWriteCha(UUID.fromString(characteristicUUID)) //设置写特征的 UUID
                .setConnectFailedRetryCount(0)
                .setFactory(new BleFactory() {
                    // The factory makes the library hand back DortevexBleDevice objects, which every
                    // callback casts its device argument to.
                    @Override
                    public DortevexBleDevice create(String address, String name) {
                        return new DortevexBleDevice(address, name);
                    }
                })
                .create(application, new Ble.InitCallback() {
                    // The result of library setup is only logged. The plugin answers the init call
                    // with true whether setup succeeds or fails.
                    @Override
                    public void success() {
                        BleLog.e("MainApplication", "初始化成功");
                    }

                    @Override
                    public void failed(int failedCode) {
                        BleLog.e("MainApplication", "初始化失败：" + failedCode);
                    }
                });
    }

    /**
     * The setters only store the strings. They are turned into UUIDs when init, read or
     * enableNotify runs.
     */
    public void setCharacteristicUUID(String characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public void setNotifyUUID(String notifyUUID) {
        notifyUUId = notifyUUID;
    }

    /**
     * The scan callback gets the Result and the name filter. Any earlier scan's devices are
     * dropped, so a device is found by connect only if it shows up in this scan.
     */
    public void scan(MethodChannel.Result result, String name) {
        this.result = result;
        this.bleDevices = new HashSet<>();
        DortevexScanCallback<DortevexBleDevice> callback = new DortevexScanCallback<>(result, name);
        ble.startScan(callback);
    }

    public void stopScan() {
        ble.stopScan();
    }

    /**
     * Falls back to connecting by raw address when the device is not in the latest scan. Either
     * path answers the Result through DortevexBleConnectCallback.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void connect(String bleAddress, MethodChannel.Result result) {

        // A new callback object is made for each call, so each one answers only its own Result,
        // and at most once.
        DortevexBleConnectCallback<DortevexBleDevice> callback = new DortevexBleConnectCallback<>(
                result, activity
        );

        DortevexBleDevice bleDevice = getDeviceByAddress(bleAddress);
        if (bleDevice != null) {
            Log.d("连接设备", "连接设备中...");
            ble.connect(bleDevice, callback);
        } else {
            Log.d("连接设备", "未在设备扫描中找到设备..根据mac地址连接");
            ble.connect(bleAddress, callback);
        }

    }

    /**
     * Returns the first device whose address is exactly equal to the argument, or null. The
     * comparison is case-sensitive, so "AA:BB" does not match "aa:bb".
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public DortevexBleDevice getDeviceByAddress(String bleAddress) {
        return bleDevices.stream().filter(d -> {
            return d.getBleAddress().equals(bleAddress);
        }).findFirst().orElse(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void disconnect(String bleAddress, MethodChannel.Result result) {
        DortevexBleDevice bleDevice = getConnectedDeviceByAddress(bleAddress);
        if (bleDevice != null) {
            DortevexBleDisconnectCallback<DortevexBleDevice> callback = new DortevexBleDisconnectCallback<>(
                    result, activity
            );
            connectedDevices.remove(bleDevice); // this end is told by the disconnect callback, not as a dropped link
            ble.disconnect(bleDevice, callback);
        } else {
            // A device that is not connected counts as already disconnected, so Dart gets true at
            // once.
            result.success(true);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public DortevexBleDevice getConnectedDeviceByAddress(String bleAddress) {
        return connectedDevices.stream().filter(d -> {
            return d.getBleAddress().equals(bleAddress);
        }).findFirst().orElse(null);
    }

    /**
     * Reads the default service and characteristic UUIDs from config. An unknown or unconnected
     * address is answered with an empty list, the same value a failed read gives.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void read(String bleAddress, MethodChannel.Result result) {
        DortevexBleDevice bleDevice = getConnectedDeviceByAddress(bleAddress);
        if (bleDevice != null) {
            DortevexBleReadCallback<DortevexBleDevice> callback = new DortevexBleReadCallback<DortevexBleDevice>(result, activity);
            // The callback is stored on the device so removeAllCallback can cancel it after a
            // disconnect.
            bleDevice.readCallback = callback;
            ble.readByUuid(bleDevice, UUID.fromString(serviceUUID), UUID.fromString(characteristicUUID), callback);
        } else {
            result.success(new ArrayList<Integer>());
        }
    }

    /**
     * No UUID is passed, unlike in writeByUuid. The library writes to the characteristic set with
     * setUuidWriteCha in init. Dart gets false when the address is not connected.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void write(String bleAddress, byte[] data, MethodChannel.Result result) {
        Log.d("ble-write", "停止扫描...");
        DortevexBleDevice bleDevice = getConnectedDeviceByAddress(bleAddress);
        if (bleDevice != null) {
            DortevexBleWriteCallback<DortevexBleDevice> callback = new DortevexBleWriteCallback<DortevexBleDevice>(result, activity);
            bleDevice.writeCallback = callback;
            ble.write(bleDevice, data, callback);
        } else {
            result.success(false);
        }
    }

    /**
     * Same as write, but the service and characteristic are given by the caller, not taken from
     * config.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void writeByUuid(String bleAddress, byte[] data, String serviceUUID, String characteristicUUID, MethodChannel.Result result) {
        Log.d("ble-write", "停止扫描...");
        DortevexBleDevice bleDevice = getConnectedDeviceByAddress(bleAddress);
        if (bleDevice != null) {
            DortevexBleWriteCallback<DortevexBleDevice> callback = new DortevexBleWriteCallback<DortevexBleDevice>(result, activity);
            bleDevice.writeCallback = callback;
            ble.writeByUuid(bleDevice, data, UUID.fromString(serviceUUID), UUID.fromString(characteristicUUID), callback);
        } else {
            result.success(false);
        }
    }

    /**
     * Takes the device directly, so the caller must have checked that it is connected. The notify
     * characteristic comes from the notifyUUID set by config, not from characteristicUUID.
     */
    public void enableNotify(final DortevexBleDevice device, boolean enable, MethodChannel.Result result) {
        DortevexBleNotifyCallback<DortevexBleDevice> callback = new DortevexBleNotifyCallback<>(result, activity);
        device.notifyCallback = callback;
        Log.e("设置notify", "设置notify为-" + enable + characteristicUUID + "--" + serviceUUID);
        ble.enableNotifyByUuid(device,
                enable,
                UUID.fromString(serviceUUID),
                UUID.fromString(notifyUUId),
                callback);
    }

    /**
     * Always enables notification and never disables it. Dart gets false when the address is not
     * connected.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void setNotify(String bleAddress, MethodChannel.Result result) {
        DortevexBleDevice device = getConnectedDeviceByAddress(bleAddress);
        if (device != null) {
            enableNotify(device, true, result);
        } else {
            result.success(false);
        }
    }

    public void enableNotifyByUuid(final DortevexBleDevice device, boolean enable, MethodChannel.Result result, String serviceUUID, String notifyUUID) {
        DortevexBleNotifyCallback<DortevexBleDevice> callback = new DortevexBleNotifyCallback<>(result, activity);
        device.notifyCallback = callback;
        Log.e("设置notify", "设置notify为-" + enable + characteristicUUID + "--" + this.serviceUUID);
        // The serviceUUID here is the parameter, which hides the field of the same name. Only the
        // log line above reads the configured value.
        ble.enableNotifyByUuid(device,
                enable,
                UUID.fromString(serviceUUID),
                UUID.fromString(notifyUUID),
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void setNotifyByUuid(String bleAddress, MethodChannel.Result result, String serviceUUID, String notifyUUID) {
        DortevexBleDevice device = getConnectedDeviceByAddress(bleAddress);
        if (device != null) {
            enableNotifyByUuid(device, true, result, serviceUUID, notifyUUID);
        } else {
            result.success(false);
        }
    }
}
