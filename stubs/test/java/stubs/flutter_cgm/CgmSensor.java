// Stand-in for the flutter_cgm CGM sensor, a BLE peripheral, on Robolectric's Bluetooth shadows. It advertises
// category "CGM", its bound flag and its name; offers service fff0 with fff1 (write) and fff2 (notify, 2902);
// answers each request with a frame whose last byte is the sum of the others; holds readings numbered from 0,
// dated from the clock the set-date request gave it (2000-01-01 if never set), and answers a pull past its last
// one with the end marker (id 0xFFFF). Its glucose follows a curve; its current is Ib + 0.1 nA per mg/dL.
package stubs.flutter_cgm;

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
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class CgmSensor {
    static final UUID SERVICE = uuid("fff0"), WRITE = uuid("fff1"), NOTIFY = uuid("fff2"), CCCD = uuid("2902");
    public final String address, name;
    /** Self-test answer: 0 fine, 1 battery low, 2 temperature sensor failure. */
    public int selfTest;
    /** Readings taken while this is set read no current (Iw = Ib), as a sensor off the skin. */
    public boolean noCurrent;
    /** Every request written to fff1, in order. */
    public final List<byte[]> received = new ArrayList<>();
    private final byte[] adv;
    private final List<byte[]> records = new ArrayList<>();
    private LocalDateTime clock;
    private char corrupt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt link;
    private ShadowBluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean cccdOn;

    public CgmSensor(String address, String name) { this(address, name, new byte[0]); }

    /** `entry`: one more advertising entry (length, type, data), sent between the bound flag and the name. */
    public CgmSensor(String address, String name, byte[] entry) {
        this.address = address;
        this.name = name;
        // flags | manufacturer data: "CGM" and the bound flag | entry | complete local name
        adv = ByteBuffer.allocate(3 + 6 + entry.length + 2 + name.length()).put(new byte[] {2, 1, 6, 5, (byte) 0xFF, 'C', 'G', 'M', 0})
                .put(entry).put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes()).array();
    }

    /** Puts the sensor in range of the phone's (enabled) adapter: it advertises to every scan. */
    public CgmSensor install(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // the record keeps this array: a later advertisement carries the flag as it is then
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    public boolean isBound() { return adv[8] == 1; }

    public void setBound(boolean bound) { adv[8] = (byte) (bound ? 1 : 0); }

    /** The next answer to request `command` goes out with a wrong checksum. */
    public void corruptNext(char command) { corrupt = command; }

    /** True once the phone has closed the link. */
    public boolean linkClosed() { return gatt == null || gatt.isClosed(); }

    /** The sensor takes n readings, 3 minutes apart, and stores them. */
    public void measure(int n) {
        for (int i = 0; i < n; i++) records.add(record(records.size()));
    }

    /** Takes one reading and sends it at once (first byte 68). */
    public void liveReading() {
        measure(1);
        byte[] r = records.get(records.size() - 1).clone();
        r[0] = 68;
        send(frame(r));
    }

    private byte[] record(int id) {
        LocalDateTime at = (clock == null ? LocalDateTime.of(2000, 1, 1, 0, 0) : clock).plusMinutes(3L * id);
        if (id == 0xFFFF) return new byte[] {71, -1, -1, (byte) (at.getYear() - 2000), (byte) at.getMonthValue(),
                (byte) at.getDayOfMonth(), (byte) at.getHour(), (byte) at.getMinute(), 0, 0, 0, 0, 0, 0};
        double glucose = 120 + 40 * Math.sin(id / 4.0), t = 36.5 + 0.5 * (id % 2), ib = 4 + 0.1 * (id % 3);
        double iw = ib + (noCurrent ? 0 : 0.1 * (1 + 0.02 * (t - 37)) * glucose); // nA
        return ByteBuffer.allocate(14).put((byte) 71).putShort((short) id).put((byte) (at.getYear() - 2000))
                .put((byte) at.getMonthValue()).put((byte) at.getDayOfMonth()).put((byte) at.getHour())
                .put((byte) at.getMinute()).putShort((short) Math.round(iw * 10)).putShort((short) Math.round(ib * 10))
                .put((byte) ((int) t | (t % 1 != 0 ? 0x80 : 0))).put((byte) 86).array();
    }

    /** The answer to one request, in the layout ProtocolTools reads; null if none. */
    private byte[] answer(byte[] rq) {
        switch (rq[0]) {
            case 'C':
                return frame(new byte[] {'C', 0, 0, 0, 0, (byte) (selfTest == 2 ? 55 : 37), (byte) (selfTest == 1 ? 20 : 80)});
            case 'T':
                ByteBuffer b = ByteBuffer.wrap(rq, 1, 7);
                clock = LocalDateTime.of(b.getShort(), b.get(), b.get(), b.get(), b.get(), b.get());
                break;
            case 'S':
                records.clear();
                setBound(true);
                break;
            case 'X':
                setBound(false);
                break;
            case 'U':
                int id = ((rq[1] & 0xFF) << 8) | (rq[2] & 0xFF);
                return frame(id < records.size() ? records.get(id) : record(0xFFFF));
            case 'H':
            case 'W':
                break;
            default:
                return null;
        }
        return frame(new byte[] {rq[0], 0});
    }

    private byte[] frame(byte[] body) {
        byte[] f = Arrays.copyOf(body, body.length + 1);
        for (byte x : body) f[body.length] += x;
        if (corrupt == body[0]) {
            f[body.length]++;
            corrupt = 0;
        }
        return f;
    }

    private void send(byte[] f) {
        if (cccdOn) forward(() -> {
            notify.setValue(f);
            app.onCharacteristicChanged(link, notify, f);
        });
    }

    private void connected(BluetoothGatt g) {
        BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        svc.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        svc.addCharacteristic(notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        link = g;
        gatt = shadowOf(g);
        gatt.addDiscoverableService(svc);
        gatt.allowCharacteristicNotification(notify);
        app = gatt.getGattCallback();
        gatt.setGattCallback(new Peer());
        cccdOn = false;
        ShadowBluetoothGatt current = gatt;
        main.post(() -> { if (!current.isClosed()) current.notifyConnection(address); });
    }

    /** The sensor's side of the link: it answers each write; the phone's callbacks are forwarded. */
    private final class Peer extends BluetoothGattCallback {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            forward(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { forward(() -> app.onServicesDiscovered(g, status)); }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            cccdOn = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            forward(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] rq = gatt.getLatestWrittenBytes().clone();
            received.add(rq);
            forward(() -> app.onCharacteristicWrite(g, c, status));
            byte[] a = answer(rq);
            if (a != null) send(a);
        }
    }

    /** Callbacks reach the phone later, on its main thread, and never once it has closed the link. */
    private void forward(Runnable r) {
        ShadowBluetoothGatt current = gatt;
        main.post(() -> { if (!current.isClosed()) r.run(); });
    }

    private static UUID uuid(String short16) { return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb"); }
}
