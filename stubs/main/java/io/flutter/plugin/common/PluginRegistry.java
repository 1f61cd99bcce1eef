// Stand-in for the Flutter embedding's PluginRegistry: the v1 Registrar that a host hands to registerWith.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

/**
 * Flutter's Registrar is an interface the host implements, with views, textures and new-intent
 * listeners too; this stub class only stores these two listener kinds.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** The host's side of one plug-in's registration; the host hands the results to the listeners. */
    final class Registrar {
        public final List<RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();
        public final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
        private final Activity activity;
        private final BinaryMessenger messenger;

        public Registrar(Activity activity, BinaryMessenger messenger) {
            this.activity = activity;
            this.messenger = messenger;
        }

        public Activity activity() { return activity; }

        public Context context() { return activity.getApplicationContext(); }

        public BinaryMessenger messenger() { return messenger; }

        public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionsResultListeners.add(listener);
            return this;
        }

        public Registrar addActivityResultListener(ActivityResultListener listener) {
            activityResultListeners.add(listener);
            return this;
        }
    }
}
