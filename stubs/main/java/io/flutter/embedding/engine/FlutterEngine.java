// Stand-in for the Flutter engine: only its Dart executor, the messenger that the plug-ins' channels use.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    /**
     * Flutter's own DartExecutor is built from FlutterJNI and an AssetManager; this one needs
     * neither.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() { return dartExecutor; }
}
