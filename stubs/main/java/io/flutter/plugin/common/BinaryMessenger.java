// Stand-in for the Flutter embedding's BinaryMessenger: what connects a channel to the Dart side.
package io.flutter.plugin.common;

/**
 * Unlike Flutter's, which sends encoded ByteBuffers, this passes arguments unencoded.
 */
public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers (or, with null, removes) the stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call into Dart: a method channel's invokeMethod, or an event ("event") of an event channel. */
    void send(String channel, String method, Object arguments);
}
