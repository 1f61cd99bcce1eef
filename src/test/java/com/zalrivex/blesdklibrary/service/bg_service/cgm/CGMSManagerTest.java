package com.zalrivex.blesdklibrary.service.bg_service.cgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.callback.BleDeviceCallback;
import app.model.SensorRecord;
import app.util.PrefsUtils;
import com.zalrivex.blesdklibrary.service.bg_service.model.CgmStatus;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.SessionStartTime;
import example.Host;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import stubs.zalrivex_cgm.CgmTransmitter;

/** CGMSManager connected to the transmitter stand-in, with a BleDeviceCallback as CGMService gives it. */
public class CGMSManagerTest extends Host {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<SensorRecord> live = Collections.synchronizedList(new ArrayList<>());
    volatile int battery = -1;
    CgmTransmitter tx;

    CGMSManager connect(int type) {
        tx = new CgmTransmitter("C0:FF:EE:00:00:0" + type, "LOT00" + type, type, "1234").install(activity);
        PrefsUtils.putInt(activity, "i3_device_yes", type); // what CGMService stores before connecting
        PrefsUtils.putString(activity, "transmitter_software", tx.software);
        CGMSManager manager = new CGMSManager(activity);
        manager.setGattCallbacks((BleDeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleDeviceCallback.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    if (method.getName().equals("onDataReceived")) live.add((SensorRecord) args[1]);
                    if (method.getName().equals("onBatteryLevelChanged")) battery = (Integer) args[1];
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        manager.connect(tx.device).enqueue();
        assertTrue(pumpUntil(manager::isReady, 10_000));
        return manager;
    }

    /** Runs a CGMSManager call off the main thread (its waits throw on it), pumping the main looper. */
    static <T> T await(Observable<T> call) {
        AtomicReference<Object> out = new AtomicReference<>();
        call.subscribeOn(Schedulers.io()).subscribe(out::set, out::set);
        assertTrue(pumpUntil(() -> out.get() != null, 30_000));
        if (out.get() instanceof Throwable) throw new AssertionError((Throwable) out.get());
        @SuppressWarnings("unchecked") T value = (T) out.get();
        return value;
    }

    @Test
    public void connectsAndForwardsLiveReadingsOfBothDeviceTypes() {
        for (int type = 1; type <= 2; type++) {
            live.clear();
            connect(type);
            assertTrue(events.contains("onDeviceReady"));
            assertEquals(type == 1 ? 2 : 1, (int) tx.enabled.get(CgmTransmitter.SOCP)); // type 1 indications, 2 notifications
            assertEquals(type == 1 ? 2 : 1, (int) tx.enabled.get(CgmTransmitter.RACP));
            assertEquals(1, (int) tx.enabled.get(CgmTransmitter.MEASUREMENT));
            tx.sendReading(7, 6.5);
            assertTrue(pumpUntil(() -> !live.isEmpty(), 1000));
            assertEquals(6.5, live.get(0).value, 1e-9);
            assertEquals(7, live.get(0).code);
            assertFalse(live.get(0).active);
        }
    }

    @Test
    public void recordAccessEmitsExactlyTheStoredRangeAndALiveReadingOnlyOnce() {
        CGMSManager manager = connect(1);
        for (int code = 1; code <= 5; code++) tx.records.put(code, 5.0 + code / 10.0);
        assertEquals(5, await(manager.readRecordsCount()).getCount());
        assertTrue(events.contains("onOperationAborted"));

        List<SensorRecord> history = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Object> end = new AtomicReference<>();
        manager.observeRecordAccess(2, 4).subscribe(history::add, end::set, () -> end.set("done"));
        assertTrue(pumpUntil(() -> tx.written.stream().anyMatch(w -> w.length == 7 && w[0] == 1), 5000));
        tx.sendReading(9, 7.3); // arrives before the first stored record
        assertTrue(pumpUntil(() -> end.get() != null, 10_000));
        assertEquals("done", end.get());
        assertEquals(3, history.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(2 + i, history.get(i).code);
            assertEquals(5.2 + i / 10.0, history.get(i).value, 1e-9);
        }
        assertEquals(1, live.size());
        assertEquals(9, live.get(0).code);
        assertTrue(pumpUntil(() -> events.contains("onOperationCompleted"), 1000));
        assertEquals(6, await(manager.readRecordsCount()).getCount());
    }

    @Test
    public void sessionStatusStartTimeCalibrationAndFactoryCode() {
        CGMSManager manager = connect(2);
        assertFalse(await(manager.readCgmStatusObservable()).isCgmRunning());
        assertEquals(4, await(manager.observeCalibration(120, 0)).getResult()); // no session yet
        assertEquals(1, await(manager.requestSessionStartObservable()).getResult());
        CgmStatus status = await(manager.readCgmStatusObservable());
        assertTrue(status.isCgmRunning());
        assertFalse(status.batteryLow);

        SessionStartTime written = await(manager.observeSessionStartTime(2026, 3, 14, 9, 30, 5, 8));
        assertEquals("SessionStartTime{year=2026, month=3, day=14, hours=9, minutes=30, seconds=5, timeZone=8, isDst=false}",
                written.toString());
        assertEquals(written.toString(), await(manager.readSessionStartTimeObservable()).toString());

        assertEquals(1, await(manager.observeCalibration(120, 0)).getResult());
        assertEquals(120, tx.calibration);
        assertEquals(5, await(manager.observeCalibration(5000, 0)).getResult());
        assertEquals(1, await(manager.observeFactoryCalibrationCode(150)).getResult());
        assertEquals(150, tx.factoryCode);
        assertEquals(5, await(manager.observeFactoryCalibrationCode(0)).getResult());
    }

    @Test
    public void batteryLevelIsReadNotifiedAndReadAgain() {
        CGMSManager manager = connect(1);
        assertTrue(pumpUntil(() -> battery == 80, 1000));
        tx.setBattery(15);
        assertTrue(pumpUntil(() -> battery == 15, 1000));
        tx.battery = 40;
        manager.readBatteryLevelCharacteristic();
        assertTrue(pumpUntil(() -> battery == 40, 1000));
    }

    @Test
    public void measurementsWithABadCrcOrTheWrongLengthAreRejected() {
        connect(1);
        byte[] badCrc = tx.measurement(3, 6.0, false);
        badCrc[9] ^= 1;
        byte[] wrongLength = tx.measurement(4, 6.1, false);
        wrongLength[0] = 9;
        tx.notifyMeasurement(badCrc);
        tx.notifyMeasurement(wrongLength);
        tx.sendReading(5, 6.2);
        assertTrue(pumpUntil(() -> !live.isEmpty(), 1000));
        pump(500);
        assertEquals(1, live.size());
        assertEquals(5, live.get(0).code);
    }
}
