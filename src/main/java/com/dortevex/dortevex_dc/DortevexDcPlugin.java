/*
 * A Flutter plugin on the "dortevex_dc" channel that lets Dart check whether another app is
 * installed and open one of its activities. Both registration paths, the engine binding and the
 * older Registrar, create the channel with this instance as handler; only the Registrar path
 * stores the activity. Calls carry a redirectUrl of the form "package,activityClass". canLaunch
 * uses only the package part, while launchActivity starts the named component in a new task with
 * authCode as an extra.
 */
package com.dortevex.dortevex_dc;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class DortevexDcPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /// The MethodChannel used for the communication between Flutter and native Android
  private MethodChannel channel;

  Activity activity;
  private Application context;

  /**
   * This lock makes setup assign the activity, context and channel as one step.
   */
  private Object initializationLock = new Object();


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // Embedding path. The activity field is not set here; canLaunch uses the application context.
    this.context = (Application) flutterPluginBinding.getApplicationContext();

    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "dortevex_dc");
    channel.setMethodCallHandler(this);
  }

  // Registration through a Registrar for projects using the older Android embedding.
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final DortevexDcPlugin plugin = new DortevexDcPlugin();

    Activity activity = registrar.activity();
    Application application = null;

    // registrar.context() may be null, and in that case a null application is passed to setup.
    if(registrar.context() != null) {
      application = (Application) registrar.context().getApplicationContext();
    }

    plugin.setup(registrar.messenger(), application, activity);
  }

  private void setup(
          final BinaryMessenger messenger,
          final Application application,
          final Activity activity) {
    synchronized (initializationLock) {
      Log.i("dortevex_dc", "setup");
      this.activity = activity;
      this.context = application;
      channel = new MethodChannel(messenger, "dortevex_dc");
      channel.setMethodCallHandler(this);
    }
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

    if (call.method.equals("canLaunch")) {
      String redirectUrl = call.argument("redirectUrl").toString();
      // For example, "com.example.app,com.example.app.MainActivity" gives the package
      // "com.example.app". A value with no comma is used whole.
      String packageName = redirectUrl.split(",")[0];

      PackageManager packageManager = context.getPackageManager();
      // getLaunchIntentForPackage returns null when the package is not installed or has no
      // launcher activity, and either case answers false.
      Intent it = packageManager.getLaunchIntentForPackage(packageName);
      if (it == null) {
        Log.d("onMethodCall", "context:没有安装硅基");
        result.success(false);
      } else {
        result.success(true);
      }
    } else if (call.method.equals("launchActivity")) {
      String redirectUrl = call.argument("redirectUrl").toString();
      String packageName = redirectUrl.split(",")[0];
      // Index 1 exists only if redirectUrl contains a comma; without one, this line throws
      // ArrayIndexOutOfBoundsException.
      String name = redirectUrl.split(",")[1];
      String authCode = call.argument("authCode");

      Intent intent = new Intent();
      intent.setComponent(new ComponentName(packageName, name));
      // NEW_TASK is needed because the start comes from the application context, not from an
      // activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("authCode", authCode);
      ContextCompat.startActivity(context, intent, null);
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // After this, calls on "dortevex_dc" no longer reach this instance.
    channel.setMethodCallHandler(null);
  }
}
