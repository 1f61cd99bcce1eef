/*
 * Runs the CGM plug-in's channel methods in order against a sensor installed after permissions are
 * granted and the adapter is enabled. Methods that answer by calling back into Dart go through
 * send, which pumps the looper until a named callback arrives after the call; liveReading does the
 * same for data the sensor pushes. Pulls are chained: the annotation and extra_data of the latest
 * reading Dart got become the next pull's maxGSId and last_cgm_data. A second sensor, marked
 * bound, ends the sequence with deviceVerify.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import com.bralarex.flutter_cgm.FlutterCgmPlugin;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Map;
import org.junit.Test;
import stubs.flutter_cgm.CgmSensor;

/** flutter_cgm, every method Dart calls, attached through the v2 embedding, with the CGM sensor stand-in in range. */
public class FlutterCgmExample extends Host {
    public static final String MAC = "C0:11:22:33:44:55";

    /** The user's part: Bluetooth on and its permissions granted; then the sensor comes in range. */
    public static CgmSensor sensorInRange(Activity activity) {
        // Granted on the application's shadow, so checkSelfPermission answers granted for both;
        // the adapter is enabled on the BluetoothManager's adapter shadow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        return new CgmSensor(MAC, "CGM-4455").install(activity);
    }

    /**
     * Dart calls a method that answers through calls into Dart rather than its Result: the main looper is
     * pumped until Dart gets `until` (a flutter_cgm method; null: nothing) after the call, or 10 s of fake
     * time have passed.
     */
    public static DartExecutor.Reply send(Host host, String method, Object arguments, String until) {
        System.out.println("-> flutter_cgm." + method + "(" + arguments + ")");
        // from is the count of calls into Dart before this call, so only callbacks arriving after
        // it can end the wait.
        int from = host.dart.received.size();
        DartExecutor.Reply reply = host.dart.call("flutter_cgm", method, arguments);
        await(host, from, until);
        System.out.println("<- " + reply);
        host.printReceived();
        return reply;
    }

    /** The sensor sends a live reading; the looper is pumped until Dart gets it. */
    public static void liveReading(Host host, CgmSensor sensor) {
        System.out.println("   (the sensor sends a live reading)");
        int from = host.dart.received.size();
        sensor.liveReading();
        await(host, from, "ReceiveGluCoseFromDevice");
        host.printReceived();
    }

    /**
     * A match is an entry from index from onward whose key is "flutter_cgm/" plus until. With
     * until null nothing is awaited and 300 ms of fake time are pumped. A timeout goes unreported
     * because pumpUntil's false result is dropped.
     */
    private static void await(Host host, int from, String until) {
        pumpUntil(() -> {
            // The sublist view is streamed under the same lock printReceived and lastReceived
            // take, so no entry is added mid-scan.
            synchronized (host.dart.received) {
                return host.dart.received.subList(from, host.dart.received.size()).stream()
                        .anyMatch(e -> e.getKey().equals("flutter_cgm/" + until));
            }
        }, until == null ? 300 : 10_000);
    }

    @Test
    public void flutterCgm() {
        CgmSensor sensor = sensorInRange(activity);
        attach(new FlutterCgmPlugin());
        call("flutter_cgm", "getPlatformVersion", null);
        call("flutter_cgm", "scanDevice", null);
        send(this, "bindDevice", null, "BindDevice");
        call("flutter_cgm", "disconnect", null);
        pump(100);
        printReceived();
        call("flutter_cgm", "deviceVerify", MAC);
        send(this, "reconnectDevice", null, "ReconnectDevice");
        sensor.measure(4);
        System.out.println("   (the sensor has taken 4 readings)");
        // maxGSId -1 with a null extra_data starts the first pull; the wait ends at
        // PullGluCoseEnd.
        send(this, "pullGluCoseFromDevice", map("maxGSId", -1, "last_cgm_data", map("extra_data", null)), "PullGluCoseEnd");
        Map<?, ?> last = (Map<?, ?>) lastReceived("flutter_cgm/PullGluCoseFromDevice");
        // annotation arrives as a String and is parsed to the int the next pull sends as maxGSId,
        // with that reading's extra_data passed back unchanged.
        int lastId = Integer.parseInt((String) last.get("annotation"));
        send(this, "pullGluCoseFromDevice", map("maxGSId", lastId, "last_cgm_data", map("extra_data", last.get("extra_data"))), "PullGluCoseEnd");
        // With a null until, only 300 ms of fake time are pumped after the call.
        send(this, "receiveGluCoseFromDevice", null, null);
        liveReading(this, sensor);
        send(this, "enterGluCose", map("inputBg", 9), "BGCheck");
        liveReading(this, sensor);
        sensor.measure(2);
        System.out.println("   (the sensor has taken 2 more readings)");
        last = (Map<?, ?>) lastReceived("flutter_cgm/ReceiveGluCoseFromDevice");
        // Here the latest ReceiveGluCoseFromDevice reading, not the latest pull, supplies maxGSId
        // and extra_data, after the sensor took 2 more readings.
        send(this, "pullGluCoseFromDevice", map("maxGSId", Integer.parseInt((String) last.get("annotation")), "last_cgm_data", map("extra_data", last.get("extra_data"))), "PullGluCoseEnd");
        send(this, "unbindDevice", null, "UnbindDevice");
        System.out.println("   sensor bound: " + sensor.isBound() + ", link closed: " + sensor.linkClosed());
        send(this, "devicestate", null, null);
        call("flutter_cgm", "disconnect", null);
        System.out.println("   (a second sensor, bound, comes in range)");
        CgmSensor other = new CgmSensor("C0:11:22:33:44:66", "CGM-4466").install(activity);
        other.setBound(true);
        call("flutter_cgm", "deviceVerify", other.address);
    }
}
