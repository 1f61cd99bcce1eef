/*
 * Merges the BLE manager callbacks and the battery level callbacks into one listener type.
 */
package app.ble.base;

public interface BleEventListener extends no.nordicsemi.android.ble.BleManagerCallbacks, no.nordicsemi.android.ble.common.profile.battery.BatteryLevelCallback {
}
