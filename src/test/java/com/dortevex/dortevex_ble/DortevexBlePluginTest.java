package com.dortevex.dortevex_ble;

import static example.DortevexBleExample.ADDRESS;
import static example.DortevexBleExample.CH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import example.DortevexBleExample;
import example.Host;
import java.util.List;
import org.junit.Test;
import stubs.dortevex_ble.BlePeripheral;

public class DortevexBlePluginTest extends Host {
    BlePeripheral peripheral;

    /** The host joins the plug-in through registerWith, listens for events, configures and inits it. */
    private void start() {
        peripheral = DortevexBleExample.peripheral(activity);
        DortevexBlePlugin.registerWith(registrar());
        dart.listen("dortevex_ble_event");
        call(CH, "config", DortevexBleExample.config());
        dart.call(CH, "init", null);
    }

    @Test
    public void writeAnswersTrueAndTheNotificationReachesTheEventSink() {
        start();
        assertEquals(true, call(CH, "connect", map("bleAddress", ADDRESS)).value);
        assertEquals(map("deviceId", ADDRESS, "deviceState", 2), lastReceived("dortevex_ble/deviceStateChange"));
        assertEquals(true, call(CH, "setNotify", map("bleAddress", ADDRESS)).value);
        assertEquals(true, call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(1, 2, 254))).value);
        assertTrue(pumpUntil(() -> lastReceived("dortevex_ble_event/event") != null, 1000));
        assertEquals(List.of(0xA5, 3, 1, 2, 254, 169), lastReceived("dortevex_ble_event/event"));
        assertEquals(true, call(CH, "disconnect", map("bleAddress", ADDRESS)).value);
        assertEquals(map("deviceId", ADDRESS, "deviceState", 0), lastReceived("dortevex_ble/deviceStateChange"));
    }

    @Test
    public void scanEndsAtTheNamedDeviceElseAfterTheScanPeriod() {
        start();
        long t0 = SystemClock.uptimeMillis();
        Object found = call(CH, "scan", map("name", DortevexBleExample.NAME)).value;
        assertTrue(SystemClock.uptimeMillis() - t0 < 1000);
        assertTrue(((String) found).contains(ADDRESS));
        t0 = SystemClock.uptimeMillis();
        assertEquals(found, call(CH, "scan", map("name", "NEVER-SEEN")).value);
        assertTrue(SystemClock.uptimeMillis() - t0 >= 20_000);
    }

    @Test
    public void refusedConnectGivesStateZeroConnectFailedAndFalse() {
        start();
        peripheral.refuse = true;
        assertEquals(false, call(CH, "connect", map("bleAddress", ADDRESS)).value);
        assertEquals(map("deviceId", ADDRESS, "deviceState", 0), lastReceived("dortevex_ble/deviceStateChange"));
        assertEquals(ADDRESS, lastReceived("dortevex_ble/connectFailed"));
    }

    @Test
    public void addressNotConnectedReadsEmptyAndWritesOrNotifiesFalse() {
        start();
        Object at = map("bleAddress", ADDRESS);
        assertEquals(List.of(), call(CH, "read", at).value);
        assertEquals(false, call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(1))).value);
        assertEquals(false, call(CH, "setNotify", at).value);
    }

    @Test
    public void notifyOnACharacteristicThatCannotNotifyAnswersFalse() {
        start();
        assertEquals(true, call(CH, "connect", map("bleAddress", ADDRESS)).value);
        String service = DortevexBleExample.SERVICE.toString();
        String write = DortevexBleExample.WRITE.toString();
        assertEquals(false, call(CH, "setNotifyByUuid", map("bleAddress", ADDRESS, "serviceUUID", service, "notifyUUID", write)).value);
        assertEquals(true, call(CH, "disconnect", map("bleAddress", ADDRESS)).value);
    }
}
