/*
 * Serves as the shared base for device managers built on the Nordic legacy BLE manager, generic
 * over its callbacks type. It holds a log session set by callers and overrides log with an empty
 * body, so library log messages are dropped.
 */
package app.ble.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.log.ILogSession;

public abstract class BaseBleManager<T extends no.nordicsemi.android.ble.BleManagerCallbacks> extends no.nordicsemi.android.ble.LegacyBleManager<T> {
    public ILogSession logSession;

    public BaseBleManager(@NonNull Context context) {
        super(context);
    }

    public void setLogSession(@Nullable ILogSession session) {
        logSession = session;
    }

    @Override
    public void log(int priority, @NonNull String message) {
    }

}
