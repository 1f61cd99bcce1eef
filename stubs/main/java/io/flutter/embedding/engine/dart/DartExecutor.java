// Stand-in for the Flutter engine's DartExecutor, the messenger of the plug-ins' channels. It also plays
// the Dart side of the host: it calls a channel's method and takes its one reply, listens on an event
// channel, and records every call into Dart (invokeMethod and events) in order.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    /** Every call into Dart: key "channel/method" (events: "channel/event"), value its arguments. */
    public final List<Map.Entry<String, Object>> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        received.add(new AbstractMap.SimpleImmutableEntry<>(channel + "/" + method, arguments));
    }

    /** Dart calls a method on a channel; the reply arrives in the returned Reply, now or later. */
    public Reply call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // A channel with no handler throws here. In Flutter, Dart gets an empty reply instead,
        // which its MethodChannel raises as a MissingPluginException.
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        Reply reply = new Reply();
        // The handler runs at once on the calling thread, whereas Flutter delivers the call on the
        // platform main thread.
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Dart listens on an event channel: the stream handler's events are recorded as "channel/event". */
    public void listen(String channel) {
        streamHandlers.get(channel).onListen(null, event -> send(channel, "event", event));
    }

    /** The one reply of a call: success(value), error(code, message) or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;
        public volatile boolean failed;

        private void submit() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
        }

        @Override
        public synchronized void success(Object result) {
            submit();
            value = result;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            submit();
            failed = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public synchronized void notImplemented() {
            submit();
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply)";
            if (notImplemented) return "notImplemented";
            return failed ? "error(" + errorCode + ", " + errorMessage + ")" : String.valueOf(value);
        }
    }
}
