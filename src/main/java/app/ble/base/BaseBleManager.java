package app.ble.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.log.ILogSession;

public abstract class BaseBleManager<T extends b.a.a.a.b_2> extends b.a.a.a.a_2<T> {
    public ILogSession logSession;

    public BaseBleManager(@NonNull Context context) {
        super(context);
    }

    public void setLogSession(@Nullable ILogSession session) {
        logSession = session;
    }

    @Override
    public void a(int priority, @NonNull String message) {
    }

}
