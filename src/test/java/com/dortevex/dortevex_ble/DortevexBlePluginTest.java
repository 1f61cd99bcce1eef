/*
 * Checks the dortevex_ble channel with one BlePeripheral. start() clears the DortevexBle
 * singleton's devices, builds the peripheral, attaches DortevexBlePlugin, listens on
 * dortevex_ble_event, then sends config and init, and connected() adds a connect. Each test
 * compares the reply with pushed deviceStateChange or connectFailed messages, the bytes the
 * peripheral received, or notifications on the event sink. Plain read, write and setNotify use the
 * characteristics chosen by config and init, while the ByUuid calls name theirs.
 */
package com.dortevex.dortevex_ble;

import static example.DortevexBleExample.ADDRESS;
import static example.DortevexBleExample.CH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import example.DortevexBleExample;
import example.Host;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import stubs.dortevex_ble.BlePeripheral;

public class DortevexBlePluginTest extends Host {
    BlePeripheral peripheral;
    /**
     * Argument map naming the single peripheral's address, reused by connect, disconnect, read and
     * setNotify.
     */
    final Map<String, Object> at = map("bleAddress", ADDRESS);
    /**
     * Service UUID passed as a string to the ByUuid calls.
     */
    final String service = DortevexBleExample.SERVICE.toString();

    /** The host attaches the plug-in as the v2 embedding does, listens for events, configures and inits it. */
    private void start() {
        DortevexBle.getInstance().connectedDevices.clear(); // a new app: the singleton holds no earlier test's device
        peripheral = DortevexBleExample.peripheral(activity);
        attach(new DortevexBlePlugin());
        dart.listen("dortevex_ble_event");
        assertEquals(true, call(CH, "config", DortevexBleExample.config()).value);
        dart.call(CH, "init", null);
    }

    private void connected() {
        start();
        assertEquals(true, call(CH, "connect", at).value);
    }

    /** Writes 1, 2, 254; returns the notification that reaches the event sink. */
    private Object notified() {
        // Waits up to 1 s for an event and returns the last one, which is null if none came.
        call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(1, 2, 254)));
        pumpUntil(() -> lastReceived("dortevex_ble_event/event") != null, 1000);
        return lastReceived("dortevex_ble_event/event");
    }

    @Test
    public void initAndCheckAnswerTrue() {
        start();
        assertEquals(true, call(CH, "init", null).value);
        assertEquals(true, call(CH, "check", null).value);
    }

    @Test
    public void checkAsksForBothLocationPermissionsInOneRequest() {
        start();
        dart.call(CH, "check", null);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void scanEndsAtTheNamedDeviceElseAfterTheScanPeriod() {
        start();
        long t0 = SystemClock.uptimeMillis();
        Object found = call(CH, "scan", map("name", DortevexBleExample.NAME)).value;
        // Scanning for the advertised name ends in under 1 s with a string that contains its
        // address.
        assertTrue(SystemClock.uptimeMillis() - t0 < 1000);
        assertTrue(((String) found).contains(ADDRESS));
        t0 = SystemClock.uptimeMillis();
        // An unknown name runs the whole scan period of at least 20 s, then replies the same list.
        assertEquals(found, call(CH, "scan", map("name", "NEVER-SEEN")).value);
        assertTrue(SystemClock.uptimeMillis() - t0 >= 20_000);
    }

    @Test
    public void stopScanAnswersTrueAndTheOpenScanRepliesItsList() {
        start();
        // The scan is left open; stopScan ends it early and makes it reply with the list found so
        // far.
        DartExecutor.Reply scan = dart.call(CH, "scan", map("name", "NEVER-SEEN"));
        pump(100);
        assertEquals(true, call(CH, "stopScan", null).value);
        assertTrue(((String) scan.value).contains(ADDRESS));
    }

    @Test
    public void connectAnswersTrueAndTellsStateTwo() {
        connected();
        // deviceState 2 follows a successful connect.
        assertEquals(map("deviceId", ADDRESS, "deviceState", 2), lastReceived("dortevex_ble/deviceStateChange"));
    }

    @Test
    public void refusedConnectGivesStateZeroConnectFailedAndFalse() {
        start();
        // With the peripheral refusing, connect answers false, pushes state 0 and reports the
        // address on connectFailed.
        peripheral.refuse = true;
        assertEquals(false, call(CH, "connect", map("bleAddress", ADDRESS)).value);
        assertEquals(map("deviceId", ADDRESS, "deviceState", 0), lastReceived("dortevex_ble/deviceStateChange"));
        assertEquals(ADDRESS, lastReceived("dortevex_ble/connectFailed"));
    }

    @Test
    public void disconnectAnswersTrueAndTellsStateZero() {
        connected();
        assertEquals(true, call(CH, "disconnect", at).value);
        assertEquals(map("deviceId", ADDRESS, "deviceState", 0), lastReceived("dortevex_ble/deviceStateChange"));
    }

    @Test
    public void aDroppedLinkTellsStateZeroAndLeavesTheDeviceDisconnected() {
        connected();
        // After the link drops, state 0 is pushed and disconnect still answers true.
        peripheral.dropLink();
        pump(100);
        assertEquals(map("deviceId", ADDRESS, "deviceState", 0), lastReceived("dortevex_ble/deviceStateChange"));
        assertEquals(true, call(CH, "disconnect", at).value);
    }

    @Test
    public void readGivesTheBytesAs0To255() {
        connected();
        call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(200)));
        // The read value is returned as ints from 0 to 255, so the written 200 comes back as 200
        // rather than the signed byte -56.
        assertEquals(List.of(1, 1, 200), call(CH, "read", at).value);
    }

    @Test
    public void writeAnswersTrueWithTheBytesOnTheCharacteristicThatConfigAndInitSet() {
        connected();
        assertEquals(true, call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(1, 2, 254))).value);
        // 254 is sent as the byte (byte) 254.
        assertArrayEquals(new byte[] {1, 2, (byte) 254}, peripheral.received.get(0));
    }

    @Test
    public void aReadFailedOnTheBluetoothThreadIsAnsweredOnTheMainThread() throws InterruptedException {
        DartExecutor.Reply reply = new DartExecutor.Reply();
        DortevexBleReadCallback<DortevexBleDevice> callback = new DortevexBleReadCallback<>(reply, activity);
        // The failure arrives on another thread, so the reply is posted to the main looper and is
        // done only after pumping, as an empty list.
        Thread bluetooth = new Thread(() -> callback.onReadFailed(new DortevexBleDevice(ADDRESS, DortevexBleExample.NAME), BluetoothGatt.GATT_READ_NOT_PERMITTED));
        bluetooth.start();
        bluetooth.join();
        assertFalse(reply.done); // the main looper has not run yet
        pumpUntil(() -> reply.done, 1000);
        assertEquals(List.of(), reply.value);
    }

    @Test
    public void writeByUuidAnswersTrueWithTheBytesOnTheNamedCharacteristic() {
        connected();
        String write = DortevexBleExample.WRITE.toString();
        assertEquals(true, call(CH, "writeByUuid", map("bleAddress", ADDRESS, "data", List.of(0x10, 0x20), "serviceUUID", service, "characteristicUUID", write)).value);
        assertArrayEquals(new byte[] {0x10, 0x20}, peripheral.received.get(0));
    }

    @Test
    public void writeThePeripheralRefusesAnswersFalse() {
        connected();
        peripheral.refuseWrites = true;
        assertEquals(false, call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(1))).value);
    }

    @Test
    public void setNotifyAnswersTrueAndTheNotificationReachesTheEventSink() {
        connected();
        assertEquals(true, call(CH, "setNotify", at).value);
        // The written bytes 1, 2, 254 come back inside the peripheral's frame, between 0xA5, 3 at
        // the start and 169 at the end.
        assertEquals(List.of(0xA5, 3, 1, 2, 254, 169), notified());
    }

    @Test
    public void setNotifyByUuidAnswersTrueAndTheNotificationReachesTheEventSink() {
        connected();
        String notify = DortevexBleExample.NOTIFY.toString();
        assertEquals(true, call(CH, "setNotifyByUuid", map("bleAddress", ADDRESS, "serviceUUID", service, "notifyUUID", notify)).value);
        assertEquals(List.of(0xA5, 3, 1, 2, 254, 169), notified());
    }

    @Test
    public void addressNotConnectedReadsEmptyAndWritesOrNotifiesFalse() {
        start();
        // With no device connected, read answers an empty list while write and setNotify answer
        // false.
        assertEquals(List.of(), call(CH, "read", at).value);
        assertEquals(false, call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(1))).value);
        assertEquals(false, call(CH, "setNotify", at).value);
    }

    @Test
    public void notifyOnACharacteristicThatCannotNotifyAnswersFalse() {
        connected();
        String write = DortevexBleExample.WRITE.toString();
        // The write characteristic cannot notify, so setNotifyByUuid answers false.
        assertEquals(false, call(CH, "setNotifyByUuid", map("bleAddress", ADDRESS, "serviceUUID", service, "notifyUUID", write)).value);
    }
}
