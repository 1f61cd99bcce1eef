/*
 * Runs tasks on the Android main thread by posting them, in order, to a main-looper Handler, and
 * exposes this executor as an RxJava Scheduler. getScheduler lazily creates one shared instance
 * under the class lock.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    public static MainThreadExecutor instance;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Scheduler scheduler = Schedulers.from(this);

    @Override
    public void execute(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    public synchronized static Scheduler getScheduler(){
        if(instance == null){
            instance = new MainThreadExecutor();
        }
        return instance.scheduler;
    }
}
