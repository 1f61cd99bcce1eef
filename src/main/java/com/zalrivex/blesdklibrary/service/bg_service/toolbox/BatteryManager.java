/*
 * Adds optional Battery Service support to a BaseBleManager subclass. During service discovery,
 * isOptionalServiceSupported looks up the Battery Level characteristic. initialize then reads it
 * once, registers the notification callback and enables notifications, and onServicesInvalidated
 * forgets the characteristic again. Reads and notifications share one BatteryLevelDataCallback,
 * which forwards the parsed level to mCallbacks.
 */
package com.zalrivex.blesdklibrary.service.bg_service.toolbox;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.ble.base.BaseBleManager;
import app.ble.base.BleEventListener;
import no.nordicsemi.android.ble.common.callback.battery.BatteryLevelDataCallback;

/**
 * The Battery Service (0x180F) part of a manager: reads the Battery Level (0x2A19) and enables its
 * notifications; each value reaches the callbacks' onBatteryLevelChanged.
 */
public abstract class BatteryManager<T extends BleEventListener> extends BaseBleManager<T> {
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Null until discovery finds it and again after the services are invalidated; every use checks
     * for null first.
     */
    private BluetoothGattCharacteristic batteryLevelCharacteristic;

    private final BatteryLevelDataCallback batteryLevelDataCallback = new BatteryLevelDataCallback() {
        @Override
        public void onBatteryLevelChanged(@NonNull BluetoothDevice device, int batteryLevel) {
            mCallbacks.onBatteryLevelChanged(device, batteryLevel);
        }
    };

    public BatteryManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Does nothing when no battery characteristic was found, so no callback follows.
     */
    public void readBatteryLevelCharacteristic() {
        if (batteryLevelCharacteristic != null) {
            readCharacteristic(batteryLevelCharacteristic).with(batteryLevelDataCallback).enqueue();
        }
    }

    protected abstract class BatteryManagerCallbacks extends BleManagerGattCallback {
        @Override
        protected boolean isOptionalServiceSupported(@NonNull BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(BATTERY_SERVICE_UUID);
            if (service != null) {
                batteryLevelCharacteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
            }
            // Returns false when either the service or its characteristic is missing.
            return batteryLevelCharacteristic != null;
        }

        @Override
        protected void initialize() {
            if (batteryLevelCharacteristic != null) {
                BatteryManager.this.readBatteryLevelCharacteristic();
                // The handler is registered before notifications are enabled, so the first
                // notification already has somewhere to go.
                BatteryManager.this.setNotificationCallback(batteryLevelCharacteristic).with(batteryLevelDataCallback);
                BatteryManager.this.enableNotifications(batteryLevelCharacteristic).enqueue();
            }
        }

        @Override
        protected void onServicesInvalidated() {
            batteryLevelCharacteristic = null;
        }
    }
}
