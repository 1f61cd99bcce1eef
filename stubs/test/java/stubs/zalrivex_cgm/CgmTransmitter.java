// Stand-in for the CGM transmitter (a BLE peripheral) that zalrivex_cgm pairs with and com.zalrivex.blesdklibrary's
// CGMSManager talks to, on Robolectric's Bluetooth shadows. It advertises under its lot; services: CGM 0x181F (2AA7
// measurement, 2AA8 feature, 2AA9 status, 2AAA session start time, 2AAC specific ops, 2A52 record access), device
// information 0x180A (2A26 firmware, 2A28 software) and battery 0x180F (2A19). It answers every control point write
// from its bytes:
// - specific ops (E2E-CRC, CRC16.MCRF4XX, checked; a bad one gets status 3): 0xA462 -> {62 A4 PIN as uint32 LE};
//   257 and 0x61FC start the session, 27 stops it, 29 stores the factory code (0 is out of range: 5), 13 bytes with op 0xFA61 set
//   the session start time, 13 bytes led by 4 calibrate (session not running: 4; 0 or over 4095: 5); any other bytes
//   are a key, accepted (status 1, paired) when they are the PIN's ASCII, else 5. Status answers are {1C, op low byte,
//   status}; all answers carry the CRC.
// - record access: {3,0} abort; {4,1} count {5,0,n16}; {1,4,1,from16,to16} sends the stored records of that range
//   (50 ms apart) as measurements flagged 0x04 (stored), then {6,0,1,1} (or 6: none).
// Measurements: type 1 {10, flags 02, raw 12 bits, code16, trend16, CRC} AES-encrypted with CipherHelper's key; type 2
// (M2) {13, flags 23, raw, code16, location, offset16, trend16, CRC}. raw is the value x100 (x10 for type 1 with
// software 1.0.9), as ReadingParser divides it. SOCP and RACP can notify and indicate (the app enables indications on
// type 1, notifications on type 2). Callbacks reach the app through the main looper, where the stand-in also does its
// work (the app's gatt calls may come from another thread).
package stubs.zalrivex_cgm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.ble.CipherHelper;
import no.nordicsemi.android.ble.common.util.CRC16;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class CgmTransmitter {
    public static final UUID CGM = uuid(0x181F), MEASUREMENT = uuid(0x2AA7), FEATURE = uuid(0x2AA8),
            STATUS = uuid(0x2AA9), START_TIME = uuid(0x2AAA), SOCP = uuid(0x2AAC), RACP = uuid(0x2A52),
            DEVICE_INFO = uuid(0x180A), SOFTWARE = uuid(0x2A28), FIRMWARE = uuid(0x2A26),
            BATTERY = uuid(0x180F), BATTERY_LEVEL = uuid(0x2A19), CCCD = uuid(0x2902);

    public final String address, lot, pin;
    public final int type;
    public String software = "1.1.0", firmware = "2.0.1";
    public int battery = 80, calibration, factoryCode;
    public boolean running, paired;
    /** year, month, day, hours, minutes, seconds, time zone, as 2AAA reads them (a DST offset 0 follows). */
    public int[] startTime = new int[7];
    /** code -> value (mmol/L) of every reading it holds. */
    public final TreeMap<Integer, Double> records = new TreeMap<>();
    /** every value the app wrote to a characteristic, in order */
    public final List<byte[]> written = new ArrayList<>();
    /** characteristic -> what the app enabled on its CCCD: 1 notifications, 2 indications */
    public final Map<UUID, Integer> enabled = new HashMap<>();
    public BluetoothDevice device;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> chars = new TreeMap<>();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private long startedAt;

    /** type 1: encrypted readings; 2: M2 readings. */
    public CgmTransmitter(String address, String lot, int type, String pin) {
        this.address = address;
        this.lot = lot;
        this.type = type;
        this.pin = pin;
    }

    /** Turns the adapter on and answers connectGatt for this address. */
    public CgmTransmitter install(Context context) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(lot);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        return this;
    }

    /** Advertises under the lot: to every later scan and to the scans running now. */
    public void advertise() {
        byte[] name = lot.getBytes();
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 1, 6, 3, 3, 0x1F, 0x18, (byte) (name.length + 1), 9}, 0, 9);
        adv.write(name, 0, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (var scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Takes a reading: stores it and notifies it live. */
    public void sendReading(int code, double value) {
        records.put(code, value);
        notifyMeasurement(measurement(code, value, false));
    }

    /** The plain measurement packet (before type 1's encryption). */
    public byte[] measurement(int code, double value, boolean stored) {
        int raw = (int) Math.round(value * (type == 1 && "1.0.9".equals(software) ? 10 : 100));
        int flags = (type == 1 ? 0x02 : 0x23) | (stored ? 0x04 : 0);
        byte[] p = type == 1
                ? new byte[]{10, (byte) flags, (byte) raw, (byte) ((raw >> 8) & 0x0F), (byte) code, (byte) (code >> 8), 0, 0, 0, 0}
                : new byte[]{13, (byte) flags, (byte) raw, (byte) ((raw >> 8) & 0x0F), (byte) code, (byte) (code >> 8), 1, 0, 0, 0, 0, 0, 0};
        return withCrc(Arrays.copyOf(p, p.length - 2));
    }

    /** Sends a measurement notification (type 1: encrypted first). */
    public void notifyMeasurement(byte[] plain) {
        send(MEASUREMENT, type == 1 ? encrypt(plain) : plain, 0);
    }

    private void onNewGatt(BluetoothGatt g) {
        gatt = g;
        enabled.clear(); // a new connection starts unsubscribed
        ShadowBluetoothGatt sg = shadowOf(g);
        // the control points can do both: the app enables one, and its waits check the property
        int cp = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int read = BluetoothGattCharacteristic.PROPERTY_READ, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        sg.addDiscoverableService(service(CGM, new UUID[]{MEASUREMENT, FEATURE, STATUS, START_TIME, SOCP, RACP},
                new int[]{notify, read, read, read, cp, cp}, sg));
        sg.addDiscoverableService(service(DEVICE_INFO, new UUID[]{FIRMWARE, SOFTWARE}, new int[]{read, read}, sg));
        sg.addDiscoverableService(service(BATTERY, new UUID[]{BATTERY_LEVEL}, new int[]{read | notify}, sg));
        app = sg.getGattCallback();
        sg.setGattCallback(new Interposer(sg));
        main.post(() -> { if (!sg.isClosed()) sg.notifyConnection(address); });
    }

    private BluetoothGattService service(UUID uuid, UUID[] ids, int[] props, ShadowBluetoothGatt sg) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < ids.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(ids[i], props[i], 0);
            c.setValue(new byte[1]);
            if ((props[i] & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                sg.allowCharacteristicNotification(c);
            }
            s.addCharacteristic(c);
            chars.put(ids[i], c);
        }
        return s;
    }

    /** The value a read of this characteristic returns now. */
    private byte[] valueOf(UUID id) {
        if (id.equals(FEATURE)) return withCrc(new byte[]{0, 0x10, 0, 0x11}); // E2E-CRC supported
        if (id.equals(STATUS)) {
            int minutes = running ? (int) ((SystemClock.elapsedRealtime() - startedAt) / 60000) : 0;
            return withCrc(new byte[]{(byte) minutes, (byte) (minutes >> 8), (byte) ((running ? 0 : 1) | (battery >= 20 ? 2 : 0)), 0, 0});
        }
        if (id.equals(START_TIME)) {
            int[] t = startTime;
            return new byte[]{(byte) t[0], (byte) (t[0] >> 8), (byte) t[1], (byte) t[2], (byte) t[3], (byte) t[4], (byte) t[5], (byte) t[6], 0};
        }
        if (id.equals(BATTERY_LEVEL)) return new byte[]{(byte) battery};
        if (id.equals(SOFTWARE)) return software.getBytes();
        return firmware.getBytes(); // FIRMWARE: nothing else is readable
    }

    private byte[] specificOps(byte[] w) {
        int n = w.length, op = u16(w, 0);
        if (n < 4 || CRC16.MCRF4XX(w, 0, n - 2) != u16(w, n - 2)) return status(op, 3);
        if (n == 13 && op == 0xFA61) {
            startTime = new int[]{u16(w, 2), w[4] & 0xFF, w[5] & 0xFF, w[6] & 0xFF, w[7] & 0xFF, w[8] & 0xFF, w[9] & 0xFF};
            return status(op, 1);
        }
        if (n == 13 && w[0] == 4) {
            int value = u16(w, 1);
            if (!running) return status(4, 4);
            if (value == 0 || value > 4095) return status(4, 5);
            calibration = value;
            return status(4, 1);
        }
        switch (op) {
            case 0xA462: {
                int p = Integer.parseInt(pin);
                return withCrc(new byte[]{0x62, (byte) 0xA4, (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
            }
            case 257: case 0x61FC: {
                running = true;
                startedAt = SystemClock.elapsedRealtime();
                Calendar now = Calendar.getInstance();
                int month = now.get(Calendar.MONTH) + (type == 1 && "1.0.9".equals(software) ? 0 : 1);
                startTime = new int[]{now.get(Calendar.YEAR), month, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
                return status(op, 1);
            }
            case 27:
                running = false;
                return status(op, 1);
            case 29: {
                int code = u16(w, 2);
                if (code == 0) return status(op, 5);
                factoryCode = code;
                return status(op, 1);
            }
            default:
                paired = Arrays.equals(Arrays.copyOf(w, n - 2), pin.getBytes());
                return status(0, paired ? 1 : 5);
        }
    }

    private void recordAccess(byte[] w) {
        if (w.length == 2 && w[0] == 3) { send(RACP, new byte[]{6, 0, 3, 1}, 0); return; }
        if (w.length == 2 && w[0] == 4) { send(RACP, new byte[]{5, 0, (byte) records.size(), (byte) (records.size() >> 8)}, 0); return; }
        if (w.length != 7 || w[0] != 1 || w[1] != 4 || w[2] != 1) { send(RACP, new byte[]{6, 0, w[0], 2}, 0); return; }
        var range = records.subMap(u16(w, 3), true, u16(w, 5), true);
        long delay = 0;
        for (var r : range.entrySet()) {
            byte[] plain = measurement(r.getKey(), r.getValue(), true);
            send(MEASUREMENT, type == 1 ? encrypt(plain) : plain, delay += 50);
        }
        send(RACP, new byte[]{6, 0, 1, (byte) (range.isEmpty() ? 6 : 1)}, delay + 50);
    }

    /** A notification or indication, when the app has subscribed to it. */
    private void send(UUID id, byte[] value, long delay) {
        BluetoothGattCharacteristic c = chars.get(id);
        if (c == null || !enabled.containsKey(id)) return;
        main.postDelayed(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }, delay);
    }

    private byte[] encrypt(byte[] plain) {
        try {
            CipherHelper key = new CipherHelper();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.keyBytes, "AES"), new IvParameterSpec(key.iv));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] status(int op, int code) {
        return withCrc(new byte[]{0x1C, (byte) op, (byte) code});
    }

    private static byte[] withCrc(byte[] p) {
        byte[] o = Arrays.copyOf(p, p.length + 2);
        int crc = CRC16.MCRF4XX(p, 0, p.length);
        o[p.length] = (byte) crc;
        o[p.length + 1] = (byte) (crc >> 8);
        return o;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", short16));
    }

    private final class Interposer extends BluetoothGattCallback {
        private final ShadowBluetoothGatt sg;

        Interposer(ShadowBluetoothGatt sg) {
            this.sg = sg;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            main.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, Math.min(mtu, 247), status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            main.post(() -> app.onCharacteristicRead(g, c, valueOf(c.getUuid()), status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID id = d.getCharacteristic().getUuid();
            int on = d.getValue() != null && d.getValue().length > 0 ? d.getValue()[0] : 0;
            main.post(() -> {
                if (on != 0) enabled.put(id, on); else enabled.remove(id);
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] w = sg.getLatestWrittenBytes().clone();
            main.post(() -> {
                written.add(w);
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(SOCP)) send(SOCP, specificOps(w), 0);
                else if (c.getUuid().equals(RACP)) recordAccess(w);
            });
        }
    }
}
