/*
 * Holds the UUIDs the BLE code uses to find GATT services and characteristics, built once when the
 * class loads. Each value is a 16-bit short value placed into the Bluetooth base UUID, so entries
 * differ only in the four hex digits after the leading zeros.
 */
package app.ble;

import java.util.UUID;

public class BleUuids {

    /**
     * This group is written in upper-case hex. UUID.fromString ignores case, so these still equal
     * the UUIDs a device reports.
     */
    public static final UUID cgmServiceUuid = UUID.fromString("0000181F-0000-1000-8000-00805f9b34fb");
    public static final UUID cgmStatusUuid = UUID.fromString("00002AA9-0000-1000-8000-00805f9b34fb");
    public static final UUID sessionStartTimeUuid = UUID.fromString("00002AAA-0000-1000-8000-00805f9b34fb");
    public static final UUID cgmFeatureUuid = UUID.fromString("00002AA8-0000-1000-8000-00805f9b34fb");
    public static final UUID cgmMeasurementUuid = UUID.fromString("00002AA7-0000-1000-8000-00805f9b34fb");

    public static final UUID specificOpsControlPointUuid = UUID.fromString("00002AAC-0000-1000-8000-00805f9b34fb");
    public static final UUID recordAccessControlUuid = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");

    /**
     * The device information entries use lower-case hex, which parses to the same UUID values that
     * upper case would.
     */
    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerNameUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    public static final UUID modelNumberUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID serialNumberUuid = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    public static final UUID hardwareRevisionUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareRevisionUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
}
