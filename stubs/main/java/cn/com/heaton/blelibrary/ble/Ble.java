// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): only the members that
// dortevex_ble calls, doing the work on android.bluetooth (LE scanner, BluetoothGatt). Every callback reaches
// the caller on the main thread; the device objects come from the Options' factory, one per address.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps link state in maps keyed by address: connect stores the BluetoothGatt and posts a timeout
 * tagged with it, service discovery cancels the timeout and marks the address ready, and linkEnded
 * closes the gatt, drops each pending callback whose key starts with the address and tells each
 * connect callback onConnectionChanged if the link was ready, else onConnectFailed. Platform
 * callbacks are reposted to the main looper and ignored unless live() finds their gatt still
 * current. Read, write and notify-enable callbacks wait under address, kind letter and
 * characteristic UUID, so a repeated request for one key replaces the earlier callback, which
 * hears nothing.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Ble {
    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Options options;
    private final Context context;
    final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> devices = new HashMap<>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Set<String> ready = new HashSet<>();
    private final Map<String, List<BleConnectCallback>> connectCallbacks = new HashMap<>();
    /** Pending read (r), write (w) and notify-enable (d) callbacks and live notify (n) ones: address + kind + characteristic. */
    private final Map<String, Object> callbacks = new HashMap<>();
    private BleScanCallback scanCallback;
    private final Runnable scanEnd = this::stopScan;

    Ble(Options options, Context context) {
        this.options = options;
        this.context = context;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public static Options options() {
        return new Options();
    }

    /** Scans until the scan period passes or stopScan; each sighting goes to onLeScan. */
    public void startScan(BleScanCallback callback) {
        stopScan();
        if (!adapter.isEnabled()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        scanCallback = callback;
        callback.onStart();
        main.postDelayed(scanEnd, options.scanPeriod);
        adapter.getBluetoothLeScanner().startScan(leScan);
    }

    public void stopScan() {
        BleScanCallback callback = scanCallback;
        if (callback == null) return;
        scanCallback = null;
        main.removeCallbacks(scanEnd);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(leScan);
        callback.onStop();
    }

    private final ScanCallback leScan = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            main.post(() -> {
                if (scanCallback == null) return;
                ScanRecord record = result.getScanRecord();
                String name = record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
                scanCallback.onLeScan(device(result.getDevice().getAddress(), name), result.getRssi(), record.getBytes());
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            main.post(() -> {
                BleScanCallback callback = scanCallback;
                if (callback == null) return;
                scanCallback = null;
                main.removeCallbacks(scanEnd);
                callback.onScanFailed(errorCode);
            });
        }
    };

    private BleDevice device(String address, String name) {
        return devices.computeIfAbsent(address, a -> options.factory.create(a, name));
    }

    public void connect(String address, BleConnectCallback callback) {
        connect(device(address, adapter.getRemoteDevice(address).getName()), callback);
    }

    /** connectGatt, then service discovery: onConnectionChanged, onServicesDiscovered, onReady; or onConnectFailed (also after the connect timeout). */
    public void connect(BleDevice device, BleConnectCallback callback) {
        String address = device.getBleAddress();
        devices.put(address, device);
        connectCallbacks.computeIfAbsent(address, a -> new ArrayList<>()).add(callback);
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(context, options.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        gatts.put(address, gatt);
        main.postAtTime(() -> linkEnded(gatt, BluetoothGatt.GATT_FAILURE), gatt, SystemClock.uptimeMillis() + options.connectTimeout);
    }

    /** The callback hears onConnectionChanged once the link is down. */
    public void disconnect(BleDevice device, BleConnectCallback callback) {
        connectCallbacks.computeIfAbsent(device.getBleAddress(), a -> new ArrayList<>()).add(callback);
        BluetoothGatt gatt = gatts.get(device.getBleAddress());
        if (gatt != null) gatt.disconnect();
    }

    public void readByUuid(BleDevice device, UUID service, UUID characteristic, BleReadCallback callback) {
        BluetoothGatt gatt = gatts.get(device.getBleAddress());
        BluetoothGattCharacteristic c = characteristic(gatt, service, characteristic);
        String key = key(device, "r", characteristic);
        callbacks.put(key, callback);
        if (c == null || !gatt.readCharacteristic(c)) {
            callbacks.remove(key);
            main.post(() -> callback.onReadFailed(device, BluetoothGatt.GATT_FAILURE));
        }
    }

    /** Writes to the Options' service and write characteristic. */
    public void write(BleDevice device, byte[] data, BleWriteCallback callback) {
        writeByUuid(device, data, options.uuidService, options.uuidWriteCha, callback);
    }

    /** onWriteSuccess once written, else onWriteFailed. */
    public void writeByUuid(BleDevice device, byte[] data, UUID service, UUID characteristic, BleWriteCallback callback) {
        BluetoothGatt gatt = gatts.get(device.getBleAddress());
        BluetoothGattCharacteristic c = characteristic(gatt, service, characteristic);
        String key = key(device, "w", characteristic);
        callbacks.put(key, callback);
        if (c == null || gatt.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) {
            callbacks.remove(key);
            main.post(() -> callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE));
        }
    }

    /** Sets the characteristic's notification and writes its 2902 descriptor; then each notification goes to onChanged. */
    public void enableNotifyByUuid(BleDevice device, boolean enable, UUID service, UUID characteristic, BleNotifyCallback callback) {
        BluetoothGatt gatt = gatts.get(device.getBleAddress());
        BluetoothGattCharacteristic c = characteristic(gatt, service, characteristic);
        BluetoothGattDescriptor cccd = c == null ? null : c.getDescriptor(CCCD);
        String key = key(device, "d", characteristic);
        callbacks.put(key, callback);
        if (cccd == null || !gatt.setCharacteristicNotification(c, enable) || gatt.writeDescriptor(cccd,
                enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) != BluetoothStatusCodes.SUCCESS) {
            callbacks.remove(key);
            main.post(() -> callback.onNotifyFailed(device, BluetoothGatt.GATT_FAILURE));
        }
    }

    /** The callback hears nothing more. */
    public void cancelCallback(Object callback) {
        callbacks.values().removeIf(c -> c == callback);
        for (List<BleConnectCallback> list : connectCallbacks.values()) list.remove(callback);
    }

    /** Ends the scan and closes every link. */
    public void released() {
        stopScan();
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
            devices.get(gatt.getDevice().getAddress()).setConnected(false);
        }
        main.removeCallbacksAndMessages(null);
        gatts.clear();
        ready.clear();
        connectCallbacks.clear();
        callbacks.clear();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private static String key(BleDevice device, String kind, UUID characteristic) {
        return device.getBleAddress() + kind + characteristic;
    }

    /** The device of this gatt while it is the device's current link, else null. */
    private BleDevice live(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        return gatts.get(address) == gatt ? devices.get(address) : null;
    }

    private List<BleConnectCallback> connectCallbacks(BleDevice device) {
        return new ArrayList<>(connectCallbacks.getOrDefault(device.getBleAddress(), new ArrayList<>()));
    }

    /** The link is down (or never came up): close it; a ready link tells onConnectionChanged, else onConnectFailed. */
    private void linkEnded(BluetoothGatt gatt, int status) {
        BleDevice device = live(gatt);
        if (device == null) return;
        String address = device.getBleAddress();
        main.removeCallbacksAndMessages(gatt);
        gatt.close();
        gatts.remove(address);
        device.setConnected(false);
        boolean wasReady = ready.remove(address);
        callbacks.keySet().removeIf(k -> k.startsWith(address));
        for (BleConnectCallback callback : connectCallbacks(device)) {
            if (wasReady) callback.onConnectionChanged(device); else callback.onConnectFailed(device, status);
        }
        connectCallbacks.remove(address);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> {
                BleDevice device = live(gatt);
                if (device == null) return;
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    linkEnded(gatt, status);
                    return;
                }
                device.setConnected(true);
                for (BleConnectCallback callback : connectCallbacks(device)) callback.onConnectionChanged(device);
                gatt.discoverServices();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> {
                BleDevice device = live(gatt);
                if (device == null || status != BluetoothGatt.GATT_SUCCESS) return; // the connect timeout fails it
                main.removeCallbacksAndMessages(gatt);
                ready.add(device.getBleAddress());
                for (BleConnectCallback callback : connectCallbacks(device)) callback.onServicesDiscovered(device, gatt);
                for (BleConnectCallback callback : connectCallbacks(device)) callback.onReady(device);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            main.post(() -> {
                BleDevice device = live(gatt);
                BleReadCallback callback = device == null ? null : (BleReadCallback) callbacks.remove(key(device, "r", c.getUuid()));
                if (callback == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    callback.onReadFailed(device, status);
                    return;
                }
                c.setValue(value);
                callback.onReadSuccess(device, c);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                BleDevice device = live(gatt);
                BleWriteCallback callback = device == null ? null : (BleWriteCallback) callbacks.remove(key(device, "w", c.getUuid()));
                if (callback == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) callback.onWriteSuccess(device, c); else callback.onWriteFailed(device, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            UUID characteristic = d.getCharacteristic().getUuid();
            boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            main.post(() -> {
                BleDevice device = live(gatt);
                BleNotifyCallback callback = device == null ? null : (BleNotifyCallback) callbacks.remove(key(device, "d", characteristic));
                if (callback == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    callback.onNotifyFailed(device, status);
                    return;
                }
                if (on) callbacks.put(key(device, "n", characteristic), callback); else callbacks.remove(key(device, "n", characteristic));
                callback.onNotifySuccess(device);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            main.post(() -> {
                BleDevice device = live(gatt);
                BleNotifyCallback callback = device == null ? null : (BleNotifyCallback) callbacks.get(key(device, "n", c.getUuid()));
                if (callback == null) return;
                c.setValue(value);
                callback.onChanged(device, c);
            });
        }
    };
}
