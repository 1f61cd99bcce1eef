/*
 * Drives the BLE plug-in through its channel the way Dart would. The peripheral is installed
 * first, the plug-in is attached, and Dart listens on the event channel. Then config, init, check,
 * scan, connect, read, notify and write calls run in a fixed order against one address. The
 * peripheral's refuse and refuseWrites flags are flipped between calls, so the next connect or
 * write meets them set. Calls made after disconnect run without a link, and the looper is pumped
 * after writes so calls back into Dart print before the next step.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.ActivityCompat;
import com.dortevex.dortevex_ble.DortevexBlePlugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;
import stubs.dortevex_ble.BlePeripheral;

/**
 * dortevex_ble, every job, attached as the v2 embedding attaches it, against the peripheral stand-in.
 */
public class DortevexBleExample extends Host {
    public static final String CH = "dortevex_ble";
    public static final String NAME = "BLE-7";
    public static final String ADDRESS = "C0:FF:EE:00:00:07";
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    /** The host's part: the peripheral, with the UUIDs that config sends (read goes to the write characteristic). */
    public static BlePeripheral peripheral(Context context) {
        return new BlePeripheral(NAME, ADDRESS, SERVICE, WRITE, NOTIFY, WRITE).install(context);
    }

    /**
     * The keys and UUID strings point the plug-in at the same service, write and notify
     * characteristics the peripheral was installed with. map keeps the keys in this order when
     * printed.
     */
    public static Map<String, Object> config() {
        return map("serviceUUID", SERVICE.toString(), "characteristicUUID", WRITE.toString(), "notifyUUID", NOTIFY.toString());
    }

    /** The permissions asked for while run runs. */
    public static List<String> permissionsAsked(Runnable run) {
        List<String> asked = new ArrayList<>();
        // The delegate is static on ActivityCompat, so it sees every requestPermissions made while
        // run runs. It records the names and returns false, which leaves ActivityCompat to carry
        // on with its own request.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity a, String[] permissions, int requestCode) {
                asked.addAll(Arrays.asList(permissions));
                return false;
            }

            @Override
            public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        run.run();
        // Cleared afterwards so later permission requests are no longer recorded.
        ActivityCompat.setPermissionCompatDelegate(null);
        return asked;
    }

    @Test
    public void dortevexBle() {
        BlePeripheral peripheral = peripheral(activity);
        attach(new DortevexBlePlugin());
        dart.listen("dortevex_ble_event");
        Map<String, Object> at = map("bleAddress", ADDRESS);
        call(CH, "config", config());
        call(CH, "init", null);
        // check is the only call whose permission requests are captured; the printed list is empty
        // when it asks for none.
        System.out.println("   permissions asked for: " + permissionsAsked(() -> call(CH, "check", null)));
        call(CH, "scan", map("name", NAME));
        call(CH, "scan", map("name", "NEVER-SEEN"));
        call(CH, "stopScan", null);
        // refuse is set only around the first connect, so the second connect meets it cleared
        // again.
        peripheral.refuse = true;
        call(CH, "connect", at);
        peripheral.refuse = false;
        call(CH, "connect", at);
        call(CH, "read", at);
        call(CH, "setNotify", at);
        call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(1, 2, 254)));
        // Pumps 100 ms of fake time so whatever the write triggers reaches Dart before
        // printReceived.
        pump(100);
        printReceived();
        call(CH, "writeByUuid", map("bleAddress", ADDRESS, "data", List.of(0x10, 0x20), "serviceUUID", SERVICE.toString(), "characteristicUUID", WRITE.toString()));
        pump(100);
        printReceived();
        call(CH, "setNotifyByUuid", map("bleAddress", ADDRESS, "serviceUUID", SERVICE.toString(), "notifyUUID", NOTIFY.toString()));
        call(CH, "read", at);
        // The read and write that follow run after disconnect; a fresh connect then precedes the
        // write made with refuseWrites set.
        call(CH, "disconnect", at);
        call(CH, "read", at);
        call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(3)));
        call(CH, "connect", at);
        peripheral.refuseWrites = true;
        call(CH, "write", map("bleAddress", ADDRESS, "data", List.of(4)));
        // received is the peripheral's own record of writes, printed as a count once every write
        // above has run.
        System.out.println("   peripheral took " + peripheral.received.size() + " writes");
    }
}
