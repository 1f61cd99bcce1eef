// Stand-in for the Flutter embedding's ActivityPluginBinding: the host's activity and its permission listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

/**
 * Flutter's is an interface with activity-result listeners too; this class stores only permission
 * listeners.
 */
public final class ActivityPluginBinding {
    public final List<PluginRegistry.RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) { this.activity = activity; }

    public Activity getActivity() { return activity; }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsResultListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsResultListeners.remove(listener);
    }
}
