/*
 * Flutter entry point. Commands on "dortevex_ble" are turned into calls on the DortevexBle
 * singleton. The same channel is stored in the singleton so callbacks can push "deviceStateChange"
 * and "connectFailed" back to Dart. Calls such as config, init, check and stopScan answer at once.
 * scan, connect, disconnect, read, write and notify pass the Result on to a callback that answers
 * it later. registerWith covers the older plugin registration path, and onAttachedToEngine plus
 * onAttachedToActivity cover the newer one.
 */
package com.dortevex.dortevex_ble;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

/**
 * Flutter entry point. "dortevex_ble" carries commands, and "dortevex_ble_event" streams notification
 * data.
 */
public class DortevexBlePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {
    private MethodChannel channel;
    private EventChannel eventChannel;
    private EventChannel.EventSink sink;
    private Application context;
    Activity activity;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        Log.d("DortevexBlePlugin onAttachedToEngine", "正在执行");
        // The cast assumes the application context is an Application, which init passes to the
        // library.
        this.context =
                (Application) flutterPluginBinding.getApplicationContext();
        this.channel = new MethodChannel(
                flutterPluginBinding.getFlutterEngine().getDartExecutor(),
                "dortevex_ble"
        );
        // Callbacks reach Dart through this shared field, so it has to be set before any device
        // event arrives.
        DortevexBle.getInstance().methodChannel = channel;
        channel.setMethodCallHandler(this);


        eventChannel = new EventChannel(
                flutterPluginBinding.getBinaryMessenger(),
                "dortevex_ble_event"
        );
        eventChannel.setStreamHandler(this);

    }

    public DortevexBlePlugin() {
    }

    public DortevexBlePlugin(Application context) {
        this.context = context;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        Log.d("DortevexBlePlugin registerWith", "正在执行");
        // Older registration path: the activity is taken straight from the registrar, not from
        // onAttachedToActivity.
        final DortevexBlePlugin plugin = new DortevexBlePlugin(registrar.activity().getApplication());
        plugin.activity = registrar.activity();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "dortevex_ble");

        EventChannel eventChannel = new EventChannel(
                registrar.messenger(),
                "dortevex_ble_event"
        );
        DortevexBle.getInstance().methodChannel = channel;
        eventChannel.setStreamHandler(plugin);
        channel.setMethodCallHandler(plugin);
    }

    /**
     * The stream lookups in DortevexBle need API level 24, so the whole dispatcher is marked with
     * it.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Read for every call. It is null for calls such as config or scan that do not send it.
        String bleAddress = call.argument("bleAddress");
        Log.d("Method call", "正在执行---" + call.method);
        switch (call.method) {
            case "config":
                // All three arguments must be present, because toString is called on each one.
                // This call must come before init.
                String serviceUUID = call.argument("serviceUUID").toString();
                String characteristicUUID = call.argument("characteristicUUID").toString();
                String notifyUUID = call.argument("notifyUUID").toString();
                Log.e("ble", serviceUUID);
                Log.e("ble", characteristicUUID);
                Log.e("ble", notifyUUID);
                DortevexBle.getInstance().setServiceUUID(serviceUUID);
                DortevexBle.getInstance().setCharacteristicUUID(characteristicUUID);
                DortevexBle.getInstance().setNotifyUUID(notifyUUID);
                result.success(true);
                break;
            case "init":
                // Uses the activity from onAttachedToActivity or registerWith. The notify and read
                // callbacks later run on its UI thread.
                DortevexBle.getInstance().init(context, activity);
                result.success(true);
                break;
            case "check":
                // Answers true as soon as askForPermissions returns, without waiting for the
                // user's answer.
                PermissionUtil.askForPermissions(activity);
                result.success(true);
                break;
            case "scan":
                String name = call.argument("name");
                // Not answered here, because the scan callback owns the Result.
                DortevexBle.getInstance().scan(result, name);
                break;
            case "stopScan":
                DortevexBle.getInstance().stopScan();
                result.success(true);
                break;
            case "connect":
                DortevexBle.getInstance().connect(bleAddress, result);
                break;
            case "disconnect":
                DortevexBle.getInstance().disconnect(bleAddress, result);
                break;
            case "read":
                DortevexBle.getInstance().read(bleAddress, result);
                break;
            case "setNotify":
                DortevexBle.getInstance().setNotify(bleAddress, result);
                break;

            case "setNotifyByUuid":
                String serviceUUID2 = call.argument("serviceUUID").toString();
                String notifyUUId = call.argument("notifyUUID").toString();
                DortevexBle.getInstance().setNotifyByUuid(bleAddress, result, serviceUUID2, notifyUUId);
                break;
            case "write":
                // Dart sends the bytes as an int list, for example [255, 16], which toByte turns
                // into 0xFF, 0x10.
                byte[] data = toByte(call.argument("data"));
                Log.e("ble-data", data.toString());
                DortevexBle.getInstance().write(bleAddress, data, result);
                break;
            case "writeByUuid":
                byte[] data2 = toByte(call.argument("data"));
                String serviceUUID3 = call.argument("serviceUUID").toString();
                String characteristicUUID2 = call.argument("characteristicUUID").toString();
                Log.e("ble-data", data2.toString());
                DortevexBle.getInstance().writeByUuid(bleAddress, data2, serviceUUID3, characteristicUUID2, result);
                break;
        }
    }

    /**
     * byteValue keeps only the low 8 bits, so 255 becomes -1, 256 becomes 0 and 300 becomes 44.
     */
    public byte[] toByte(List<Integer> bytesList) {
        byte[] result = new byte[bytesList.size()];
        for (int i = 0; i < bytesList.size(); i++) {
            result[i] = bytesList.get(i).byteValue();
        }
        return result;
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the method handler is cleared. The event stream handler and the singleton's channel
        // reference stay set.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Needed before init, and by every callback that posts to the UI thread.
        activity = binding.getActivity();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // The sink is copied into the singleton, where DortevexBleNotifyCallback looks for it on
        // each change.
        sink = events;
        DortevexBle.getInstance().sink = sink;
        Log.d("on listen", "开始监听listen");
    }

    @Override
    public void onCancel(Object arguments) {
    }
}
