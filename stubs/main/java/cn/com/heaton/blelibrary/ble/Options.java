// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): the settings that build a Ble.
// Only what dortevex_ble sets; the settings that change nothing here (log, exceptions, repeated sightings,
// connection count, retries: a failed connect is reported at once) are taken and dropped.
package cn.com.heaton.blelibrary.ble;

import android.app.Application;
import android.bluetooth.BluetoothStatusCodes;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import java.util.UUID;

public final class Options {
    boolean autoConnect;
    int connectTimeout;
    int scanPeriod;
    UUID uuidService;
    UUID uuidWriteCha;
    BleFactory<?> factory;

    public Options setLogBleEnable(boolean enable) {
        return this;
    }

    public Options setThrowBleException(boolean enable) {
        return this;
    }

    public Options setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }

    public Options setIgnoreRepeat(boolean ignore) {
        return this;
    }

    /** Milliseconds until a connect that is not ready fails. */
    public Options setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public Options setMaxConnectNum(int count) {
        return this;
    }

    /** Milliseconds until a scan ends with onStop. */
    public Options setScanPeriod(int millis) {
        scanPeriod = millis;
        return this;
    }

    public Options setConnectFailedRetryCount(int count) {
        return this;
    }

    /** The service and characteristic that Ble.write uses. */
    public Options setUuidService(UUID uuid) {
        uuidService = uuid;
        return this;
    }

    public Options setUuidWriteCha(UUID uuid) {
        uuidWriteCha = uuid;
        return this;
    }

    public Options setFactory(BleFactory<?> factory) {
        this.factory = factory;
        return this;
    }

    /** Builds the Ble; the callback hears success, or failed when the device has no Bluetooth adapter. */
    public Ble create(Application application, Ble.InitCallback callback) {
        Ble ble = new Ble(this, application);
        if (ble.adapter == null) {
            callback.failed(BluetoothStatusCodes.FEATURE_NOT_SUPPORTED);
        } else {
            callback.success();
        }
        return ble;
    }
}
