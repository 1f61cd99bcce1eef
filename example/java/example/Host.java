/*
 * Gives each example test a new Robolectric activity, a Flutter engine with its Dart executor, and
 * an activity binding, built before every test. Plug-ins are attached through attach, or
 * registered against registrar for the v1 API. call then acts as Dart: it sends one method call
 * and pumps the main looper in 10 ms steps of fake time until the reply is done. Afterwards it
 * prints the call, the reply and any new calls into Dart. printed is the only state carried
 * between calls, an index into the executor's received list that keeps each entry from printing
 * twice.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Flutter app's part, and no more: a plain Activity and an engine whose Dart side calls the
 * plug-ins' channels. Each plug-in is attached as Flutter attaches it; the main looper is pumped
 * between calls; every call, its reply and every call back into Dart are printed in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected Activity activity;
    protected FlutterEngine engine;
    protected DartExecutor dart;
    protected ActivityPluginBinding activityBinding;
    /**
     * Index of the first entry of dart.received not yet printed; it only grows.
     */
    private int printed;

    @Before
    public void startHost() {
        // setup() takes the activity through create, start and resume, so plug-ins attached later
        // see a resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine();
        dart = engine.getDartExecutor();
        activityBinding = new ActivityPluginBinding(activity);
    }

    /** The v2 embedding: onAttachedToEngine, then onAttachedToActivity where the plug-in is ActivityAware. */
    protected <T extends FlutterPlugin> T attach(T plugin) {
        // Bound to the application context, not the activity; an ActivityAware plug-in gets the
        // activity only through the binding below.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine));
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
        return plugin;
    }

    /** The v1 embedding's Registrar, for plug-ins that only have registerWith. */
    protected PluginRegistry.Registrar registrar() {
        return new PluginRegistry.Registrar(activity, dart);
    }

    /** Dart calls channel.method(arguments) and waits (pumping the main looper) for the one reply. */
    protected DartExecutor.Reply call(String channel, String method, Object arguments) {
        System.out.println("-> " + channel + "." + method + "(" + arguments + ")");
        DartExecutor.Reply reply = dart.call(channel, method, arguments);
        // 60 000 ms of fake time is at most 6 000 pump steps. If the reply never comes, the wait
        // ends silently and the unfinished reply is printed.
        pumpUntil(() -> reply.done, 60_000);
        System.out.println("<- " + reply);
        printReceived();
        return reply;
    }

    /** Prints the calls into Dart not printed yet. */
    protected void printReceived() {
        List<Map.Entry<String, Object>> all = dart.received;
        // Locked because entries may be appended while the loop reads them; the loop rereads size
        // on every step, so entries added meanwhile are printed too.
        synchronized (all) {
            for (; printed < all.size(); printed++) {
                System.out.println("   dart <- " + all.get(printed).getKey() + " " + all.get(printed).getValue());
            }
        }
    }

    /** The arguments of the latest call into Dart of channel/method, or null. */
    protected Object lastReceived(String channelMethod) {
        List<Map.Entry<String, Object>> all = dart.received;
        synchronized (all) {
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).getKey().equals(channelMethod)) return all.get(i).getValue();
            }
        }
        // A null result means either no such call or a call whose arguments were null.
        return null;
    }

    /** Runs the main looper's work, fake time moving on, until done or fakeMillis have passed. */
    protected static boolean pumpUntil(BooleanSupplier done, long fakeMillis) {
        // There are two limits: fake time, advanced 10 ms per step, and real time, 30 s plus a
        // tenth of fakeMillis. For example, fakeMillis 10 000 stops after 1 000 steps or 31 s of
        // wall clock, whichever comes first.
        long end = SystemClock.uptimeMillis() + fakeMillis;
        long realEnd = System.currentTimeMillis() + 30_000 + fakeMillis / 10;
        while (!done.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end || System.currentTimeMillis() >= realEnd) return false;
            // idleFor runs the tasks due within the next 10 ms and moves the fake clock on by that
            // much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The 1 ms real sleep gives threads other than the test thread a chance to run
                // between steps.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it, and the wait counts
                // as not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Lets fakeMillis of fake time pass with the looper pumped. */
    protected static void pump(long fakeMillis) {
        // done is never true, so this always runs to a limit; pump(100) is ten 10 ms steps.
        pumpUntil(() -> false, fakeMillis);
    }

    /**
     * Builds the map from alternating keys and values, kept in that order by LinkedHashMap. Keys
     * must be Strings, and an odd count throws ArrayIndexOutOfBoundsException on the last key. A
     * repeated key keeps its last value but its first position.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
