package com.bralarex.zalrivex_cgm;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import com.zalrivex.blesdklibrary.api.BLEClientSDK;
import com.zalrivex.blesdklibrary.models.callRequestModel.DevicePairModel;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Flutter plugin for the "zalrivex_cgm" channel. Every Dart call is routed to the ZalrivexCgm
 * singleton, which receives this channel so it can call back into Dart.
 */
public class ZalrivexCgmPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

  /**
   * Assigned in setup (the registerWith path) and in onAttachedToEngine.
   */
  private static ZalrivexCgmPlugin zalrivexCgmPlugin;
  private Object initializationLock = new Object();
  Activity activity;
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private Application context;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Log.d("ZalrivexCgmPlugin onAttachedToEngine", "正在执行");
    // The cast assumes the application context is an Application instance.
    context = (Application) flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "zalrivex_cgm");
    channel.setMethodCallHandler(this);
    zalrivexCgmPlugin = this;
    // The SDK context is set before ZalrivexCgm.init runs. Flutter attaches the activity after the
    // engine, so activity is still null at this point; the "init" method call runs init again with
    // the attached activity.
    BLEClientSDK.initContext(context);
    ZalrivexCgm.getInstance().methodChannel = channel;
    ZalrivexCgm.getInstance().init(context,activity);
  }

  public static ZalrivexCgmPlugin ins(){
    return zalrivexCgmPlugin;
  }

  // Registration entry point for projects using the old (v1) Android embedding.
  public static void registerWith(PluginRegistry.Registrar registrar) {
    Log.d("ZalrivexCgmPlugin registerWith", "正在执行");
    ZalrivexCgmPlugin instance = new ZalrivexCgmPlugin();
    Activity activity = registrar.activity();
    Application application = null;
    if (registrar.context() != null) {
      application = (Application) (registrar.context().getApplicationContext());
    }
    instance.setup(registrar.messenger(), application, activity, registrar, null);
  }

  private void setup(final BinaryMessenger messenger,
                     final Application application,
                     final Activity activity,
                     final PluginRegistry.Registrar registrar,
                     final ActivityPluginBinding activityBinding) {
    // Serializes concurrent setup calls so the channel, the static instance and
    // ZalrivexCgm.methodChannel are written together.
    synchronized (initializationLock) {
      Log.i("ZalrivexCgmPlugin", "setup");
      this.activity = activity;
      this.context = application;
      channel = new MethodChannel(messenger, "zalrivex_cgm");
      channel.setMethodCallHandler(this);
      zalrivexCgmPlugin = this;
      ZalrivexCgm.getInstance().methodChannel = channel;
    }
  }

  public void setBindBleService() {
    BLEClientSDK.initContext(context);
    ZalrivexCgm.getInstance().init(context,activity);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    Log.e("Method call","执行infinovo---" + call.method);
    switch (call.method){
      case "init":
        // Repeats the SDK and ZalrivexCgm initialization, now with whatever activity is current.
        setBindBleService();
        result.success(true);
        break;
      case "check":
        PermissionUtil.askForPermissions(activity);
        result.success(true);
        break;
      case "scan":
        // Arguments are read through toString, so a missing key throws NullPointerException. Lot
        // and pin are trimmed before pairing.
        String sn = call.argument("transmitterLot").toString();
        String pin = call.argument("transmitterPin").toString();
        // Parses the argument's string form, so an int or a numeric string is accepted. A value
        // such as "5.0" throws NumberFormatException.
        Integer duration = Integer.parseInt(call.argument("duration").toString());
        DevicePairModel devicePairModel = new DevicePairModel();
        devicePairModel.setTransmitterLot(sn.trim());
        devicePairModel.setTransmitterPin(pin.trim());
        // result is handed on, so ZalrivexCgm is responsible for replying.
        ZalrivexCgm.getInstance().startScanAction(devicePairModel,result,duration);
        break;
      case "getSensorStatus":
        ZalrivexCgm.getInstance().getSensorStatusAction(result);
        break;
      case "startSensor":
        ZalrivexCgm.getInstance().startSensorAction(result);
        break;
      case "getSensorStartTime":
        ZalrivexCgm.getInstance().getSensorStartTimeAction(result);
        break;
      case "getTransmitterInfo":
        ZalrivexCgm.getInstance().getTransmitterInfoAction(result);
        break;
      case "getGluCGMBatteryLevel":
        ZalrivexCgm.getInstance().getGluCGMBatteryLevelAction(result);
        break;
      case "sendCalibration":
        String calibration = call.argument("calibration").toString();
        ZalrivexCgm.getInstance().sendCalibrationAction(calibration,result);
        break;
      case "getHistoryDataCount":
        ZalrivexCgm.getInstance().getHistoryDataCountAction(result);
        break;
      case "getHistoryData":
        // Same parsing rules as duration. The row bounds are forwarded unchecked.
        Integer startRow = Integer.parseInt(call.argument("startRow").toString());
        Integer endRow = Integer.parseInt(call.argument("endRow").toString());
        ZalrivexCgm.getInstance().getHistoryDataAction(startRow,endRow,result);
        break;
      case "stopScan":
        ZalrivexCgm.getInstance().stopScan();
        result.success(true);
        break;
      case "resetCGMDevice":
        ZalrivexCgm.getInstance().resetCGMDevice();
        result.success(true);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    Log.d("onAttachedToActivity", "正在执行");
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {}

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    Log.d("onReattachedToActivityForConfigChanges", "正在执行");
    // A configuration change only needs the new activity reference.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {}
}
