/*
 * Drives the zalrivex_cgm channel end to end. Each test binds the real CGMService, attaches
 * ZalrivexCgmPlugin and calls "init", then talks over Bluetooth to a CgmTransmitter that
 * advertises and answers. It checks replies, pushed channel messages, saved preferences and the
 * transmitter's own fields. Most tests start with paired(), which installs and advertises the
 * transmitter before attachAndInit so that "scan" can find it. Another group calls the SDK
 * directly through sdk() and code() to check argument rules and their error codes. Channel replies
 * are maps whose resCode 1000 marks success; data() asserts that code before it unwraps resData.
 */
package com.bralarex.zalrivex_cgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.os.SystemClock;
import app.util.GlucoseUtils;
import app.util.MainThreadExecutor;
import app.util.PrefsUtils;
import com.zalrivex.blesdklibrary.api.BLEClientSDK;
import com.zalrivex.blesdklibrary.api.TransmitterPairProxy;
import com.zalrivex.blesdklibrary.api.callback.GluCGMHistoryDataCallBackImpl;
import com.zalrivex.blesdklibrary.api.callback.TransmitterPairCallBackImpl;
import com.zalrivex.blesdklibrary.models.callRequestModel.CalibrationModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.DevicePairModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.HistoryDataRequestParamModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorStartTimeModel;
import com.zalrivex.blesdklibrary.warpper.IWarpper;
import example.Host;
import example.ZalrivexCgmExample;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.reactivex.Observable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import stubs.zalrivex_cgm.CgmTransmitter;

/** zalrivex_cgm through the plug-in as the host joins it (the real CGMService bound), with the transmitter stand-in. */
public class ZalrivexCgmPluginTest extends Host {
    /**
     * Also the prefix of the pushed message names, as in CH + "/cgmStateChange".
     */
    static final String CH = "zalrivex_cgm";
    /**
     * Set by paired() and by the tests that install their own transmitter; it stays null in tests
     * that never install one.
     */
    CgmTransmitter tx;

    /**
     * The service is bound before the plug-in attaches, and pump(100) lets the main looper run
     * before "init". "init" must answer true, because it is the call that lets SDK callbacks reach
     * Dart.
     */
    void attachAndInit() {
        ZalrivexCgmExample.bindRealService(activity.getApplication());
        attach(new ZalrivexCgmPlugin());
        pump(100);
        assertEquals(true, call(CH, "init", null).value);
    }

    /**
     * Duration is in seconds, and the reply value is the bare result code. That code is 1000 when
     * pairing succeeds, 1004 for a wrong PIN, and 9999 when nothing pairs within the duration (3 s
     * takes at least 3000 ms).
     */
    Object scan(String lot, String pin, int duration) {
        return call(CH, "scan", map("transmitterLot", lot, "transmitterPin", pin, "duration", duration)).value;
    }

    void paired() {
        // The arguments are the MAC, the lot, device type 1 and PIN "0420"; scan must later pass
        // the same lot and PIN.
        tx = new CgmTransmitter("C0:FF:EE:20:24:A7", "ZX2412A7", 1, "0420").install(activity);
        tx.advertise();
        attachAndInit();
        assertEquals(1000, scan("ZX2412A7", "0420", 10)); // the PIN is compared as a number
    }

    /**
     * Asserting resCode 1000 here makes a failed reply fail the test at once, rather than later as
     * a null resData; the casts are unchecked because channel replies are untyped maps.
     */
    @SuppressWarnings("unchecked")
    static <T> T data(Object reply) {
        assertEquals(1000, ((Map<String, Object>) reply).get("resCode"));
        return (T) ((Map<String, Object>) reply).get("resData");
    }

    /**
     * Only works when resData is itself a map.
     */
    static Object data(Object reply, String key) {
        return ((Map<?, ?>) data(reply)).get(key);
    }

    /**
     * The SDK module behind TransmitterPairProxy, used to call the SDK without going through the
     * channel.
     */
    static IWarpper sdk() {
        return BLEClientSDK.getModule(TransmitterPairProxy.class);
    }

    /**
     * Keeps the first emitted result and pumps the looper until one arrives. The test fails if
     * nothing is emitted within 10 s.
     */
    static Object code(Observable<CGMResResultModel> answer) {
        AtomicReference<CGMResResultModel> out = new AtomicReference<>();
        answer.subscribe(out::set);
        assertTrue(pumpUntil(() -> out.get() != null, 10_000));
        return out.get().get("resCode");
    }

    @Test
    public void initHandsTheSdkCallbacksToTheChannel() {
        // onAttachedToEngine ran ZalrivexCgm.init with no activity yet (and before the service was bound):
        // only the "init" call lets the SDK's callbacks reach Dart
        attachAndInit();
        // Asking the SDK for its status must push a cgmStateChange message to Dart within 1000 ms.
        sdk().getGluCGMStatues();
        assertTrue(pumpUntil(() -> lastReceived(CH + "/cgmStateChange") != null, 1000));
    }

    @Test
    public void checkAsksForTheMissingPermissions() {
        attachAndInit();
        // Only FOREGROUND_SERVICE is granted, so the two location permissions are what "check"
        // still has to request, yet it answers true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        assertEquals(true, call(CH, "check", null).value);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), // in one request
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void scanPairsWithTheTransmitterOfTheLot() {
        paired();
        assertTrue(tx.paired);
        assertTrue(String.valueOf(lastReceived(CH + "/cgmStateChange")).contains("connect_succeed"));
        // Pairing saves the transmitter's software version, the same "1.1.0" that
        // getTransmitterInfo reports.
        assertEquals("1.1.0", PrefsUtils.getString(activity, "transmitter_software", null));
    }

    @Test
    public void sensorStatusTellsWhetherTheSensorRuns() {
        paired();
        // A freshly paired transmitter has not been started, so cgmRunning is false.
        assertEquals(false, data(call(CH, "getSensorStatus", null).value, "cgmRunning"));
    }

    @Test
    public void startSensorAndItsStartTime() {
        paired();
        // The reply's resData is the SDK's success message string, and the transmitter is then
        // marked running.
        assertEquals("传感器启动成功", data(call(CH, "startSensor", null).value));
        assertTrue(tx.running);
        Map<String, Object> time = data(call(CH, "getSensorStartTime", null).value);
        // The year is compared with the current clock and the month with tx.startTime[1], which
        // holds the month (see the seven values in sdkCallsThroughGetModule).
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), time.get("year"));
        assertEquals(tx.startTime[1], time.get("month"));
    }

    @Test
    public void transmitterInfoHasItsVersionsAddressAndType() {
        paired();
        Map<String, Object> info = data(call(CH, "getTransmitterInfo", null).value);
        assertEquals("1.1.0", info.get("transmitterSoftwareVersion"));
        assertEquals("2.0.1", info.get("transmitterFirewareVersion"));
        assertEquals("C0:FF:EE:20:24:A7", info.get("deviceMac"));
        // The device type comes back as the string "1", the type the transmitter was built with.
        assertEquals("1", info.get("cgmDeviceType"));
    }

    @Test
    public void batteryLevelIsReadFromTheTransmitter() {
        paired();
        // The level is changed after pairing, so 55 proves that it is read from the transmitter on
        // each call.
        tx.battery = 55;
        assertEquals(55, data(call(CH, "getGluCGMBatteryLevel", null).value, "batteryLevel"));
    }

    @Test
    public void calibrationReachesTheRunningSensorInMgPerDl() {
        paired();
        call(CH, "startSensor", null);
        // The string is trimmed before parsing, and 5.6 mmol/L reaches the transmitter in mg/dL:
        // 5.6 × about 18 is 100.8, which arrives as 101.
        assertEquals(1000, call(CH, "sendCalibration", map("calibration", " 5.6 ")).value);
        assertEquals(101, tx.calibration);
    }

    @Test
    public void historyCountAndRecords() {
        paired();
        // Stores codes 1 to 3 with the values 5.1, 5.2 and 5.3.
        for (int code = 1; code <= 3; code++) tx.records.put(code, 5.0 + code / 10.0);
        assertEquals(3, data(call(CH, "getHistoryDataCount", null).value, "historyCount"));
        // The call answers 1000 at once, and the rows arrive afterwards as pushed
        // receiveGluCGMReadingValue messages, hence pump(1000). Rows 2 to 3 are inclusive, so two
        // records arrive.
        assertEquals(1000, call(CH, "getHistoryData", map("startRow", 2, "endRow", 3)).value);
        pump(1000);
        List<Object> values = new ArrayList<>();
        // Collects every pushed reading in order as "id=value/isHistory". The expected list proves
        // that row 1 was not sent and that both rows are flagged as history.
        for (Map.Entry<String, Object> e : dart.received) {
            if (e.getKey().equals(CH + "/receiveGluCGMReadingValue")) values.add(data(e.getValue(), "idWithinSession") + "=" + data(e.getValue(), "value") + "/" + data(e.getValue(), "isHistory"));
        }
        assertEquals(Arrays.asList("2=5.2/true", "3=5.3/true"), values);
    }

    @Test
    public void stopScanAndReset() {
        attachAndInit();
        // Left unanswered (60 s) so that the BLE scan is still open when stopScan runs.
        dart.call(CH, "scan", map("transmitterLot", "ZX0000XX", "transmitterPin", "1234", "duration", 60));
        ShadowBluetoothLeScanner scanner = shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals(true, call(CH, "stopScan", null).value);
        assertEquals(0, scanner.getActiveScans().size());
        assertEquals(true, call(CH, "resetCGMDevice", null).value);
        pump(100);
        // resetCGMDevice clears every saved preference once the looper has run.
        assertTrue(PrefsUtils.getPrefs(activity).getAll().isEmpty());
    }

    @Test
    public void liveReadingIsPushed() {
        paired();
        // A live reading carries its session id and value and is pushed with isHistory false.
        tx.sendReading(7, 6.3);
        pump(200);
        Map<String, Object> reading = data(lastReceived(CH + "/receiveGluCGMReadingValue"));
        assertEquals(7, reading.get("idWithinSession"));
        assertEquals(6.3, (double) reading.get("value"), 1e-9);
        assertEquals(false, reading.get("isHistory"));
    }

    @Test
    public void sdkCallsThroughGetModule() {
        paired();
        // The factory lot "42" must arrive at the transmitter as the number 42.
        assertEquals(1000, code(sdk().sendGluCGMFactoryLot(ZalrivexCgmExample.lot("42"))));
        assertEquals(42, tx.factoryCode);
        AtomicReference<CGMResResultModel> setTime = new AtomicReference<>();
        // Replaces the SDK's response callback with one that only records the set-time answer.
        sdk().setResponseCallback(new TransmitterPairCallBackImpl() {
            @Override public void onResGluCGMSetTimeCallBack(CGMResResultModel model) { setTime.set(model); }
        });
        // The seven values reach the transmitter in the same order they are given.
        sdk().sendGluCGMSensorStartTime(new SensorStartTimeModel(2024, 12, 1, 8, 30, 0, 32));
        assertTrue(pumpUntil(() -> setTime.get() != null, 10_000));
        assertEquals(Arrays.toString(new int[]{2024, 12, 1, 8, 30, 0, 32}), Arrays.toString(tx.startTime));
        CgmTransmitter m2 = new CgmTransmitter("C0:FF:EE:24:12:B3", "M22412B3", 2, "5678").install(activity);
        m2.advertise();
        // Calls "init" again after the callback swap above, before pairing the second transmitter
        // through the SDK.
        call(CH, "init", null);
        DevicePairModel pair = new DevicePairModel();
        pair.setTransmitterLot("M22412B3");
        pair.setTransmitterPin("5678");
        sdk().pairAndStart(pair);
        assertTrue(pumpUntil(() -> m2.paired, 10_000));
        assertEquals(2, PrefsUtils.getInt(activity, "i3_device_yes", 0)); // a lot beginning with M2 is type 2
    }

    // the rules the jobs rest on

    @Test
    public void historyRowsAreValidatedBeforeTheService() {
        // Result codes are collected in call order, one for each request below.
        List<Object> codes = new ArrayList<>();
        GluCGMHistoryDataCallBackImpl callBack = new GluCGMHistoryDataCallBackImpl() {
            @Override public void onResGluCGMHistoryDataCallBack(CGMResResultModel model) { codes.add(model.get("resCode")); }
        };
        // Each request fails a different check: a null list gives 11003, start row 5 after end row
        // 2 gives 11004, and rows 0 to 6720 give 11005.
        sdk().getGluCGMHistoryData(null, callBack);
        sdk().getGluCGMHistoryData(Arrays.asList(rows(5, 2)), callBack);
        sdk().getGluCGMHistoryData(Arrays.asList(rows(0, 6720)), callBack);
        assertEquals(Arrays.asList(11003, 11004, 11005), codes);
    }

    @Test
    public void readsWithNoTransmitterConnectedAnswerTheirFailure() {
        attachAndInit();
        // With no transmitter paired, every read answers a code other than 1000 and an empty
        // resData map.
        for (String method : new String[]{"getSensorStatus", "getSensorStartTime", "getTransmitterInfo", "getHistoryDataCount"}) {
            Map<?, ?> reply = (Map<?, ?>) call(CH, method, null).value;
            assertTrue(method, (int) reply.get("resCode") != 1000 && ((Map<?, ?>) reply.get("resData")).isEmpty());
        }
    }

    @Test
    public void anSdkCallbackSetBeforeTheServiceBindsWaitsWithoutIt() {
        // With no service the callback cannot be delivered. The test only requires that neither
        // the call nor its retry throws.
        BLEClientSDK.bgReaderService = null;
        sdk().setResponseCallback(new TransmitterPairCallBackImpl());
        pump(1100); // the retry finds no service either
    }

    @Test
    public void repliesRunOnTheMainLooperWhoeverAsksFirst() throws Exception {
        // Clearing the instance makes getScheduler create it on a worker thread, yet its handler
        // must still use the main looper.
        MainThreadExecutor.instance = null;
        Executors.newSingleThreadExecutor().submit(MainThreadExecutor::getScheduler).get();
        assertEquals(Looper.getMainLooper(), MainThreadExecutor.instance.handler.getLooper());
    }

    @Test
    public void aReadingIsShownInItsUnit() {
        // Unit 0 keeps 5.6 as given, while unit 1 converts it to 101 mg/dL.
        assertEquals("5.6 mmo/L", new GlucoseUtils.GlucoseReading(activity, 5.6, 0).format(true));
        assertEquals("101 mg/dL", new GlucoseUtils.GlucoseReading(activity, 5.6, 1).format(true));
    }

    static HistoryDataRequestParamModel rows(int start, int end) {
        HistoryDataRequestParamModel model = new HistoryDataRequestParamModel();
        model.setStartRow(start);
        model.setEndRow(end);
        return model;
    }

    @Test
    public void calibrationNeedsAKnownUnitAndAConnectedTransmitter() {
        CalibrationModel model = new CalibrationModel();
        // Unit 3 is refused with 9006 before any transmitter is involved. Once the plug-in is
        // ready but nothing is paired, the channel's calibration answers 9001.
        model.setUnit(3);
        assertEquals(9006, code(sdk().sendGluCGMCalibration(model)));
        attachAndInit();
        assertEquals(9001, call(CH, "sendCalibration", map("calibration", "5.6")).value);
    }

    @Test
    public void factoryLotMustBeANumber() {
        // A lot that is not a number and a null lot both give 4001.
        assertEquals(4001, code(sdk().sendGluCGMFactoryLot(ZalrivexCgmExample.lot("x7"))));
        assertEquals(4001, code(sdk().sendGluCGMFactoryLot(null)));
    }

    @Test
    public void wrongPinIsRefusedAndDisconnects() {
        tx = new CgmTransmitter("C0:FF:EE:20:24:A7", "ZX2412A7", 1, "1234").install(activity);
        tx.advertise();
        attachAndInit();
        // The PIN 4321 does not match 1234, so scan answers 1004, nothing pairs, and a
        // "disconnected" state follows.
        assertEquals(1004, scan("ZX2412A7", "4321", 10));
        assertFalse(tx.paired);
        assertTrue(pumpUntil(() -> String.valueOf(lastReceived(CH + "/cgmStateChange")).contains("disconnected"), 1000));
    }

    @Test
    public void anEarlierScansTimeoutLeavesALaterScanToItsPairing() {
        tx = new CgmTransmitter("C0:FF:EE:20:24:A7", "ZX2412A7", 1, "1234").install(activity);
        tx.advertise();
        attachAndInit();
        // The moment the first scan's 5 s would run out.
        long end = SystemClock.uptimeMillis() + 5000;
        assertEquals(1004, scan("ZX2412A7", "4321", 5));
        CgmTransmitter later = new CgmTransmitter("C0:FF:EE:52:08:BB", "ZT5208BB", 1, "5208").install(activity);
        DartExecutor.Reply reply = dart.call(CH, "scan", map("transmitterLot", "ZT5208BB", "transmitterPin", "5208", "duration", 10));
        // Pumps until 500 ms past that moment. The later scan is still open, so the first scan's
        // timer did not end it.
        pumpUntil(() -> reply.done, end + 500 - SystemClock.uptimeMillis());
        assertFalse(reply.done); // the first scan's 5 s have passed
        // The transmitter for the later scan advertises only now, and its pairing answers 1000.
        later.advertise();
        assertTrue(pumpUntil(() -> reply.done, 5000));
        assertEquals(1000, reply.value);
    }

    @Test
    public void aScanAfterAPairingTimesOutWith9999AfterDuration() {
        // After a pairing, a scan for a lot that nothing advertises answers 9999, and only once
        // its 3 s have passed.
        paired();
        long start = SystemClock.uptimeMillis();
        assertEquals(9999, scan("ZX0000XX", "1234", 3));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
    }
}
