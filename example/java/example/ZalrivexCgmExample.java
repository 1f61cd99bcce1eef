/*
 * Runs the CGM SDK plug-in against a transmitter installed in Robolectric, with the SDK's real
 * CGMService bound so channel calls travel through the SDK's service. Scan is tried with a wrong
 * PIN, an unknown lot and a matching pair, then sensor, calibration and history calls follow, with
 * the looper pumped so late calls into Dart print. Some SDK calls no channel method reaches are
 * made directly on the TransmitterPairProxy module after its response callback is replaced. A
 * type-2 transmitter is then paired directly, and the device reset is followed by a print of the
 * SDK's preferences and service binding.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import app.util.PrefsUtils;
import com.bralarex.zalrivex_cgm.ZalrivexCgmPlugin;
import com.zalrivex.blesdklibrary.api.BLEClientSDK;
import com.zalrivex.blesdklibrary.api.TransmitterPairProxy;
import com.zalrivex.blesdklibrary.api.callback.TransmitterPairCallBackImpl;
import com.zalrivex.blesdklibrary.models.callRequestModel.DevicePairModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.GloCgmFactoryLOTModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorStartTimeModel;
import com.zalrivex.blesdklibrary.service.bg_service.cgm.CGMService;
import com.zalrivex.blesdklibrary.warpper.IWarpper;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.robolectric.Robolectric;
import stubs.zalrivex_cgm.CgmTransmitter;

/**
 * zalrivex_cgm, attached through the v2 embedding; the host binds the SDK's real CGMService,
 * and the transmitter stand-in (type 1, lot ZX2412A7, PIN 0420) advertises.
 */
public class ZalrivexCgmExample extends Host {
    static final String CH = "zalrivex_cgm";

    /** The host's part: bindService(CGMService) reaches the real service's binder. */
    public static void bindRealService(Application app) {
        // The intent names CGMService explicitly. The shadow answers a bindService with this
        // intent with the binder of a service Robolectric created and set up.
        Intent intent = new Intent(app, CGMService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, CGMService.class),
                Robolectric.setupService(CGMService.class).onBind(intent));
    }

    @Test
    public void zalrivexCgm() {
        bindRealService(activity.getApplication());
        CgmTransmitter tx = new CgmTransmitter("C0:FF:EE:20:24:A7", "ZX2412A7", 1, "0420").install(activity);
        // Records 1 to 4 hold 5.0 + code / 10.0, that is 5.1, 5.2, 5.3 and 5.4. The 10.0 keeps the
        // division in doubles, where code / 10 would give 5.0 each.
        for (int code = 1; code <= 4; code++) tx.records.put(code, 5.0 + code / 10.0);
        tx.advertise();
        attach(new ZalrivexCgmPlugin());
        pump(100);
        call(CH, "init", null);
        call(CH, "check", null);
        // Read from the activity's shadow, so it shows the latest request made through the
        // activity, whichever call made it.
        System.out.println("   last permission request: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        call(CH, "scan", map("transmitterLot", "ZX2412A7", "transmitterPin", "9999", "duration", 10)); // a wrong PIN: 1004
        call(CH, "scan", map("transmitterLot", "ZX0000XX", "transmitterPin", "0420", "duration", 3)); // no such lot: 9999 after the duration
        call(CH, "scan", map("transmitterLot", "ZX2412A7", "transmitterPin", "0420", "duration", 10)); // paired: 1000
        call(CH, "getSensorStatus", null);
        call(CH, "startSensor", null);
        call(CH, "getSensorStartTime", null);
        call(CH, "getTransmitterInfo", null);
        call(CH, "getGluCGMBatteryLevel", null);
        call(CH, "sendCalibration", map("calibration", "5.6"));
        System.out.println("   transmitter calibration: " + tx.calibration + " mg/dL");
        call(CH, "getHistoryDataCount", null);
        // Rows 2 to 4 fall within the four records put above.
        call(CH, "getHistoryData", map("startRow", 2, "endRow", 4));
        // 1 000 ms of fake time lets calls into Dart that follow the history call's reply arrive
        // and be printed.
        pump(1000);
        printReceived();
        System.out.println("   transmitter sends a live reading: code 5, 6.3 mmol/L");
        tx.sendReading(5, 6.3);
        pump(200);
        printReceived();

        // SDK calls no channel method reaches, made as the SDK's callers make them
        IWarpper sdk = BLEClientSDK.getModule(TransmitterPairProxy.class);
        // Holds the set-time response; the wait below ends once it is non-null, and the print
        // reads it.
        AtomicReference<CGMResResultModel> setTime = new AtomicReference<>();
        // The callback set here overrides only onResGluCGMSetTimeCallBack.
        sdk.setResponseCallback(new TransmitterPairCallBackImpl() {
            @Override public void onResGluCGMSetTimeCallBack(CGMResResultModel model) { setTime.set(model); }
        });
        System.out.println("-> sdk.sendGluCGMSensorStartTime(2024-12-01 08:30:00, zone 32)");
        sdk.sendGluCGMSensorStartTime(new SensorStartTimeModel(2024, 12, 1, 8, 30, 0, 32));
        pumpUntil(() -> setTime.get() != null, 10_000);
        System.out.println("<- onResGluCGMSetTimeCallBack resCode " + setTime.get().get("resCode")
                + "; transmitter start time " + Arrays.toString(tx.startTime));
        call(CH, "init", null);   // ZalrivexCgm takes the SDK's callbacks back
        call(CH, "stopScan", null);

        // a type-2 transmitter (its lot begins with M2): pairAndStart, the factory lot, a live reading
        CgmTransmitter m2 = new CgmTransmitter("C0:FF:EE:24:12:B3", "M22412B3", 2, "5678").install(activity);
        m2.advertise();
        DevicePairModel pair = new DevicePairModel();
        pair.setTransmitterLot("M22412B3");
        pair.setTransmitterPin("5678");
        System.out.println("-> sdk.pairAndStart(M22412B3, 5678)");
        sdk.pairAndStart(pair);
        // String.valueOf turns a missing call into "null", so the check stays false without
        // throwing until a cgmStateChange mentioning connect_succeed arrives.
        pumpUntil(() -> String.valueOf(lastReceived(CH + "/cgmStateChange")).contains("connect_succeed"), 10_000);
        printReceived();
        System.out.println("-> sdk.sendGluCGMFactoryLot(\"x7\") / (\"42\")");
        // The two lots are sent one after the other, each awaited, before the factory code the
        // transmitter now holds is printed.
        System.out.println("<- " + sdkAnswer(lot("x7")) + " / " + sdkAnswer(lot("42")) + "; transmitter factory code " + m2.factoryCode);
        System.out.println("   transmitter sends a live reading: code 1, 7.25 mmol/L");
        m2.sendReading(1, 7.25);
        pump(200);
        printReceived();
        call(CH, "resetCGMDevice", null);
        pump(100);
        printReceived();
        // Prints the SDK's preferences and whether BLEClientSDK.bgReaderService is set, after
        // resetCGMDevice and 100 ms of pumping.
        System.out.println("   SDK preferences after the reset: " + PrefsUtils.getPrefs(activity).getAll()
                + "; service bound again: " + (BLEClientSDK.bgReaderService != null));
    }

    public static GloCgmFactoryLOTModel lot(String code) {
        GloCgmFactoryLOTModel model = new GloCgmFactoryLOTModel();
        model.setGloCGMFactoryLot(code);
        return model;
    }

    /**
     * Subscribes to the lot call's result and pumps until a first value arrives; after 10 s of
     * fake time with none, it returns null.
     */
    static Object sdkAnswer(GloCgmFactoryLOTModel model) {
        AtomicReference<Object> out = new AtomicReference<>();
        BLEClientSDK.getModule(TransmitterPairProxy.class).sendGluCGMFactoryLot(model).subscribe(out::set);
        pumpUntil(() -> out.get() != null, 10_000);
        return out.get();
    }
}
