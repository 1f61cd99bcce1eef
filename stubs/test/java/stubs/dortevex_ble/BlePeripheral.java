// Stand-in for a BLE peripheral that dortevex_ble talks to, on Robolectric's Bluetooth shadows: it advertises
// its name at its address, takes a connection (or refuses it, or drops it), offers the service with the write,
// read and notify characteristics the host names, answers each write (or refuses it) with a notification computed
// from the written bytes (A5, length, the bytes, their 8-bit sum) and serves a readable value (1, writes taken,
// 8-bit sum of all bytes taken).
package stubs.dortevex_ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BlePeripheral {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final String name;
    public final String address;
    final UUID service, write, notify, read;
    /** Every write taken, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** Refuses the next connections (GATT error 133). */
    public volatile boolean refuse;
    /** Refuses the next writes (write not permitted). */
    public volatile boolean refuseWrites;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Link link;

    public BlePeripheral(String name, String address, UUID service, UUID write, UUID notify, UUID read) {
        this.name = name;
        this.address = address;
        this.service = service;
        this.write = write;
        this.notify = notify;
        this.read = read;
    }

    /** Bluetooth on; this device known by address and name and seen by every scan from now on. */
    public BlePeripheral install(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(gatt));
        ByteArrayOutputStream adv = new ByteArrayOutputStream(); // flags, then the complete local name
        adv.writeBytes(new byte[] {2, 1, 6, (byte) (name.length() + 1), 9});
        adv.writeBytes(name.getBytes());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    /** Drops the current connection from the peripheral's side, as when it goes out of range. */
    public void dropLink() {
        link.shadow.notifyDisconnection(address);
    }

    /** The notification that answers a write. */
    public static byte[] answer(byte[] written) {
        byte[] out = new byte[written.length + 3];
        out[0] = (byte) 0xA5;
        out[1] = (byte) written.length;
        System.arraycopy(written, 0, out, 2, written.length);
        for (int i = 0; i < out.length - 1; i++) out[out.length - 1] += out[i];
        return out;
    }

    private byte[] readable() {
        byte sum = 0;
        for (byte[] w : received) for (byte b : w) sum += b;
        return new byte[] {1, (byte) received.size(), sum};
    }

    /** One connection: built inside connectGatt, it stands between the gatt and the app's callback. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic readChar, notifyChar;
        boolean notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            link = this;
            if (refuse) {
                main.post(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
                return;
            }
            BluetoothGattService svc = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int alsoRead = write.equals(read) ? BluetoothGattCharacteristic.PROPERTY_READ : 0;
            BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(write,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | alsoRead, BluetoothGattCharacteristic.PERMISSION_WRITE);
            svc.addCharacteristic(writeChar);
            readChar = alsoRead != 0 ? writeChar : new BluetoothGattCharacteristic(read, BluetoothGattCharacteristic.PROPERTY_READ, 0);
            if (readChar != writeChar) svc.addCharacteristic(readChar);
            readChar.setValue(readable());
            notifyChar = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            svc.addCharacteristic(notifyChar);
            shadow.addDiscoverableService(svc);
            shadow.allowCharacteristicNotification(notifyChar);
            shadow.setGattCallback(this);
            main.post(() -> {
                if (!shadow.isClosed()) shadow.notifyConnection(address);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            main.post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (refuseWrites) {
                main.post(() -> app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED));
                return;
            }
            byte[] written = shadow.getLatestWrittenBytes().clone();
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            received.add(written);
            readChar.setValue(readable());
            byte[] answer = answer(written);
            if (notifying) {
                main.post(() -> {
                    notifyChar.setValue(answer);
                    app.onCharacteristicChanged(g, notifyChar, answer);
                });
            }
        }
    }
}
