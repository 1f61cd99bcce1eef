package com.zalrivex.blesdklibrary.service.bg_service.cgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import app.ble.callback.BleDeviceCallback;
import app.model.SensorRecord;
import app.util.PrefsUtils;
import example.Host;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import no.nordicsemi.android.ble.data.Data;
import org.junit.Test;
import stubs.zalrivex_cgm.CgmTransmitter;

/**
 * CGMSManager connected to the transmitter stand-in, with a BleDeviceCallback as CGMService gives it: the
 * rules that the plug-in's tests don't reach.
 */
public class CGMSManagerTest extends Host {
    /**
     * Records passed to onDataReceived, in arrival order. JUnit builds a new instance for each
     * test, so every test starts with this list empty.
     */
    final List<SensorRecord> live = Collections.synchronizedList(new ArrayList<>());
    CgmTransmitter tx;

    CGMSManager connect(int type) {
        // Only single-digit types give a well-formed address: type 2 gives C0:FF:EE:00:00:02 and
        // lot LOT002.
        tx = new CgmTransmitter("C0:FF:EE:00:00:0" + type, "LOT00" + type, type, "1234").install(activity);
        PrefsUtils.putInt(activity, "i3_device_yes", type); // what CGMService stores before connecting
        PrefsUtils.putString(activity, "transmitter_software", tx.software);
        CGMSManager manager = new CGMSManager(activity);
        // The proxy answers every method of BleDeviceCallback. Methods returning boolean get
        // false, because a null return for a primitive type would make the proxy throw
        // NullPointerException.
        manager.setGattCallbacks((BleDeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleDeviceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDataReceived")) live.add((SensorRecord) args[1]);
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        manager.connect(tx.device).enqueue();
        assertTrue(pumpUntil(manager::isReady, 10_000));
        return manager;
    }

    /** Runs a CGMSManager call off the main thread (its waits throw on it), pumping the main looper. */
    static <T> T await(Observable<T> call) {
        AtomicReference<Object> out = new AtomicReference<>();
        // Both the value and the error land in out, and the pump stops at the first non-null. A
        // call that completes without an item leaves out null, so the 30-second wait fails.
        call.subscribeOn(Schedulers.io()).subscribe(out::set, out::set);
        assertTrue(pumpUntil(() -> out.get() != null, 30_000));
        if (out.get() instanceof Throwable) throw new AssertionError((Throwable) out.get());
        @SuppressWarnings("unchecked") T value = (T) out.get();
        return value;
    }

    @Test
    public void typeTwoReadingsAreReadInTheM2Layout() {
        connect(2);
        byte[] badCrc = tx.measurement(6, 6.4, false);
        // The flipped bit must cause this reading to be dropped, so the first record that reaches
        // live is code 7 with 6.5.
        badCrc[11] ^= 1;
        tx.notifyMeasurement(badCrc);
        tx.sendReading(7, 6.5);
        assertTrue(pumpUntil(() -> !live.isEmpty(), 1000));
        assertEquals(7, live.get(0).code);
        assertEquals(6.5, live.get(0).value, 1e-9);
    }

    @Test
    public void aLiveReadingDuringARecordAccessIsDeliveredOnce() {
        CGMSManager manager = connect(1);
        // Stored records are code 1 at 5.1, code 2 at 5.2 and code 3 at 5.3.
        for (int code = 1; code <= 3; code++) tx.records.put(code, 5.0 + code / 10.0);
        List<Integer> history = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Object> end = new AtomicReference<>();
        // An error is also stored in end, so the check against "done" fails on an error as well as
        // on a stall.
        manager.observeRecordAccess(1, 3).subscribe(record -> history.add(record.code), end::set, () -> end.set("done"));
        // Waits for the manager's 7-byte write whose first byte is 1, so that the live reading
        // arrives while the record access is in progress.
        assertTrue(pumpUntil(() -> tx.written.stream().anyMatch(w -> w.length == 7 && w[0] == 1), 5000));
        tx.sendReading(9, 7.3); // arrives before the first stored record
        assertTrue(pumpUntil(() -> end.get() != null, 10_000));
        assertEquals("done", end.get());
        // The live code 9 must stay out of the history and still reach onDataReceived exactly
        // once.
        assertEquals(Arrays.asList(1, 2, 3), history);
        assertEquals(1, live.size());
        assertEquals(9, live.get(0).code);
    }

    @Test
    public void aSessionStopSendsItsOwnOpCode() {
        CGMSManager manager = connect(1);
        tx.running = true;
        assertEquals(1, await(manager.requestSessionStopObservable()).getResult());
        assertFalse(tx.running);
    }

    @Test
    public void aNotificationTooShortForAValueIsInvalid() {
        AtomicReference<Data> invalid = new AtomicReference<>();
        new ReadingParser() {
            @Override public void onInvalidDataReceived(BluetoothDevice device, Data data) { invalid.set(data); }
        }.onDataReceived(null, new Data(new byte[]{10, 2}));
        assertEquals(2, invalid.get().size());
    }

    @Test
    public void calibrationFailuresReturnTheTransmitterStatus() {
        CGMSManager manager = connect(2); // type 2 waits for a notification (the plug-in's tests run type 1)
        assertEquals(4, await(manager.observeCalibration(120, 0)).getResult()); // no session running
        tx.running = true;
        assertEquals(5, await(manager.observeCalibration(5000, 0)).getResult()); // over 4095 mg/dL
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
        // Half a second more lets any late delivery of the two rejected notifications show up
        // before the count is checked.
        pump(500);
        assertEquals(1, live.size());
        assertEquals(5, live.get(0).code);
    }
}
