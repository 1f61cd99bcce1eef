package com.bralarex.flutter_cgm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import ist.com.sdk.AlgorithmTools;
import ist.com.sdk.CurrentGlucose;
import ist.com.sdk.ErrorCode;
import ist.com.sdk.HexadecimalTools;
import ist.com.sdk.HistoryData;
import ist.com.sdk.ProtocolTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * FlutterCgmPlugin
 */
public class FlutterCgmPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {

    private static final String TAG = "FlutterCgmPlugin";

    /**
     * Status strings passed as the argument of the BindDevice, ReconnectDevice, UnbindDevice and
     * BGCheck events; PullGluCoseEnd also gets SUCCEED when a history pull ends.
     */
    public static final String SUCCEED = "Succeed";
    public static final String FAILED = "Failed";

    /**
     * Names of methods invoked on the Dart side through invokeMethod, not commands sent to the
     * sensor; DeviceVerify carries "is Bound" or "is not Bound".
     */
    public static final String BINDDEVICE = "BindDevice";                   //绑定设备
    public static final String RECONNECTDEVICE = "ReconnectDevice";         //重新连接设备
    public static final String UNBINDDEVICE = "UnbindDevice";               //取消绑定设备
    public static final String DEVICEVERIFY = "DeviceVerify";               //是否能连接扫描到的设备

    /**
     * BGCheck confirms that a reference value was stored; the two GluCose names are the methods
     * algorithm uses to return a live or a pulled reading, and PullGluCoseEnd marks the end of a
     * pull.
     */
    public static final String INITBG = "InitBG";                           //初始化血糖
    public static final String BGCHECK = "BGCheck";                         //开始校准
    public static final String RECEIVEGIUCOSEFORMDEVICE = "ReceiveGluCoseFromDevice";                           //给算法(开始校准后使用）
    public static final String PULLGIUCOSEFORMDEVICE = "PullGluCoseFromDevice";                           //历史数据
    public static final String PULLGIUCOSEEND = "PullGluCoseEnd";                           //历史数据拉完了


    public static final String DEVICESTATE = "DeviceState";                 //设备状态：是否绑定
    /**
     * Carries a message text, or for algorithm errors on live readings the strings "103" and
     * "105".
     */
    public static final String ERROR = "Error";

    /**
     * Answers a reference entry: the reading id when the algorithm accepts the reference,
     * otherwise a failure text.
     */
    public static final String BGCHECKID = "BGCheckID";//返回ID
    /**
     * Assigned and used only by registerWith.
     */
    private static FlutterCgmPlugin instance;

    private Application application;
    private Context context;
    private Activity activity;
    private ActivityPluginBinding activityBinding;
    /**
     * Kept from onAttachedToEngine because setup needs its messenger and application context only
     * when an activity attaches.
     */
    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    private MethodChannel channel;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Last device reported by a scan callback, replaced on every result; bindDevice and
     * reconnectDevice connect to it.
     */
    private BluetoothDevice mDevice;
    /**
     * The open link, or null when none is open, in which case reConnect and unBindDevice report an
     * Error instead of writing.
     */
    private BluetoothGatt mGatt;
    /**
     * Characteristic whose value writeCharacteristic has queued; gattDelayedWriteRunnable writes
     * and clears it, so only one write can be pending and a second write queued within the delay
     * replaces the first.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Holds the characteristic of a confirmed pull request so gattWriteRunnable can send it again
     * 500 ms later; pull_glucose clears it and cancels that resend when a reading arrives.
     */
    private BluetoothGattCharacteristic mPullCharacteristic;
    /**
     * Both scan callbacks are created once and cached, so stopScan can pass the same object that
     * started the scan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private List<ScanFilter> mScanFilters;
    private ScanSettings mScanSettings;


    /**
     * Builds every request payload and parses every answer and scan record.
     */
    private ProtocolTools mProtocolTools;
    /**
     * Result of the last scan-record parse; onDescriptorWrite reads isBound from it to choose
     * between reconnect and first-time binding, so a scan must come before connecting.
     */
    private ProtocolTools.Verify mVerify;

    /**
     * dataSynchronizationState value set after a pulled reading is handled; the next delayed write
     * turns it into REQUEST_DATA.
     */
    public static final int REQUEST_DATA_READY = 1;

    /**
     * History carried between readings as comma-separated strings under Iws, Ibs, Ts and
     * BGInformation; seeded from Dart's last_cgm_data on a pull and replaced by algorithm after
     * every reading.
     */
    Map<String, String> extra_data;
    /**
     * Id of the newest reading already held; a pull asks for maxGSId + 1 and each new pulled
     * reading advances it.
     */
    int maxGSId;
    // Commands sent to the sensor
    public static final int HANDSHAKE = 0;
    public static final int HWSELFTEST = 1;
    public static final int SYNCTIME = 2;
    public static final int STARTINIT = 3;
    // Data synchronization flow
    public static final int REQUEST_DATA = 2;
    public static final int RESPONSE_DATA = 3;
    public static final int END_DATA = 4;
    public static final int LOWPOWERMODE = 6;
    public static final int PULLGLUCOSE = 7;
    public static final int RECONNECT = 8;
    public static final int UNBIND = 5;
    public static final int STARTRECEIVEDATA = 4;


    /**
     * Step last started, -1 when none; handshake_response reads it to tell a reconnect from a
     * bind, pull_glucose only handles readings while it is PULLGLUCOSE, and live readings reach
     * algorithm only while it is STARTRECEIVEDATA, so any other step stops live readings.
     */
    int currentSentCommand = -1;
    /**
     * True from enterGluCose until the algorithm accepts the reference; while true, every reading
     * that reaches algorithm carries the reference.
     */
    Boolean isBg = false;
    /**
     * Reference entered from Dart; algorithm multiplies it by 18 into MG, e.g. 6 becomes 108.
     */
    int inputBg = -1;
    int BGCount = 0;
    int BGICount = 0;
    /**
     * Reference value written into a new BGInformation group; live readings without a pending
     * reference reset it to 0.
     */
    int MG = 0;
    /**
     * day holds the day of month of the last reference and dayCount rises whenever a reference
     * falls on a different day; e.g. references on days 5, 5 and 6 give counts 1, 1 and 2.
     */
    int day = 0;
    int dayCount = 0;
    /**
     * Number of four-int reference groups in the history, recomputed from extra_data at the start
     * of each algorithm call.
     */
    int bgIndex = 0;
    /**
     * Last algorithm result; its time-sample number is fed into the next HistoryData so the
     * algorithm continues from it.
     */
    CurrentGlucose currentGlucose;

    /**
     * V1 embedding entry: reuses one static instance and takes the application from the
     * registrar's context, so setup registers the permission listener on the registrar.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        if (instance == null) {
            instance = new FlutterCgmPlugin();
        }
        Activity activity = registrar.activity();
        Application application = null;
        if (registrar.context() != null) {
            application = (Application) (registrar.context().getApplicationContext());
        }
        instance.setup(registrar.messenger(), application, activity, registrar, null);

    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        pluginBinding = flutterPluginBinding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        pluginBinding = null;
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        setup(
                pluginBinding.getBinaryMessenger(),
                (Application) pluginBinding.getApplicationContext(),
                activityBinding.getActivity(),
                null,
                activityBinding);
    }

    @Override
    public void onDetachedFromActivity() {
        // The sensor's link and a running scan end with the activity.
        if (mBluetoothAdapter != null) {
            // Must run before tearDown, which nulls the adapter that stopScan reads.
            stopScan();
        }
        close();
        tearDown();
    }

    /**
     * A configuration change tears down the channel and the adapter but keeps the sensor's link
     * and a running scan; reattachment rebuilds them through setup.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        tearDown();

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);

    }

    /**
     * Makes concurrent setup calls run one at a time so their field assignments do not interleave.
     */
    private Object initializationLock = new Object();

    /**
     * Creates the channel, manager, adapter, ProtocolTools and Handler anew on each call;
     * registrar is non-null only on the V1 path, and otherwise activityBinding receives the
     * permission listener.
     */
    private void setup(final BinaryMessenger messenger, final Application application, final Activity activity, final PluginRegistry.Registrar registrar, final ActivityPluginBinding activityBinding) {
        synchronized (initializationLock) {
            Log.i(TAG, "setup");
            this.activity = activity;
            this.application = application;
            channel = new MethodChannel(messenger, "flutter_cgm");
            channel.setMethodCallHandler(this);
            mBluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            //创建出命令解析的对象
            mProtocolTools = new ProtocolTools();
            // The Handler binds to the looper of the thread running setup; every delayed write,
            // resend and pull request is posted to it.
            mHandler = new Handler();
            if (registrar != null) {
                // V1 embedding setup for activity listeners.
                registrar.addRequestPermissionsResultListener(this);
            } else {
                // V2 embedding setup for activity listeners.
                activityBinding.addRequestPermissionsResultListener(this);
            }
        }
    }

    /**
     * Releases the channel handler and the adapter but leaves mGatt, mDevice and the scan
     * callbacks alone, so the caller decides whether the link and a scan survive; it dereferences
     * activityBinding, which only the V2 attach sets.
     */
    private void tearDown() {
        Log.i(TAG, "teardown");
        context = null;
        activityBinding.removeRequestPermissionsResultListener(this);
        activityBinding = null;
        channel.setMethodCallHandler(null);
        channel = null;
        mBluetoothAdapter = null;
        mBluetoothManager = null;
        application = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // isAvailable is the only method let through without an adapter.
        if (mBluetoothAdapter == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }
        Log.i(TAG, "onMethodCall" + call.method);
        switch (call.method) {


            case "getPlatformVersion":
                // Answers with the algorithm library's version, prefixed with a label.
                result.success("算法版本号 " + AlgorithmTools.getInstance().getVersion().toString());
                break;
            // Both scan methods take a device address string; the outcome arrives later as a
            // DeviceVerify event, while the result only confirms that the scan was started.
            case "scanDevice":
                startScan(call, result, (String) call.arguments);
                break;
            case "deviceVerify":
                startScan(call, result, (String) call.arguments);
                break;
            // Bind and reconnect both connect to the last scanned device and never answer the
            // result; whether the link becomes a bind or a reconnect is decided later from mVerify
            // in onDescriptorWrite.
            case "bindDevice":
                connect(mDevice);
                break;
            case "reconnectDevice":
                connect(mDevice);
                break;
            case "receiveGluCoseFromDevice":
                // Only arms live readings: from now until another step changes currentSentCommand,
                // live-reading notifications reach algorithm.
                currentSentCommand = STARTRECEIVEDATA;
                Log.i(TAG, "receiveGluCoseFromDevice");
                break;
            case "pullGluCoseFromDevice":
                // Expects maxGSId as an int and last_cgm_data as a map; the earlier extra_data is
                // kept when last_cgm_data holds none, and the first request goes out 100 ms later
                // on the Handler.
                Map arguments = (Map) call.arguments;
                Log.i(TAG,"pullGluCoseFromDevice"+ arguments.get("maxGSId"));
                maxGSId = (int) arguments.get("maxGSId");
                if(((Map) arguments.get("last_cgm_data")).get("extra_data")!=null) {
                    extra_data = (Map) ((Map) arguments.get("last_cgm_data")).get("extra_data");
                }
                mHandler.postDelayed(pullGlucose, 100);
                break;
            case "enterGluCose":
                // Stores the reference and sets isBg; it is applied to the next reading that
                // reaches algorithm, so BGCheck only confirms it was stored.
                inputBg = (int) ((Map) call.arguments).get("inputBg");
                isBg = true;
                invokeMethod(BGCHECK, SUCCEED);
                break;
            case "unbindDevice":
                unBindDevice();
                break;
            case "devicestate":
                break;
            case "disconnect":
                // Answers true whether or not a link was open.
                if (mGatt != null) {
                    mGatt.disconnect();
                }
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private ArrayList<String> macDeviceScanned = new ArrayList<>();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScan(MethodCall call, MethodChannel.Result result, String scanMacDevice) {
        try {
            macDeviceScanned.clear();
            // With Bluetooth off nothing starts, yet the result still reports success; exceptions
            // thrown while starting are returned as startScan errors.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                // On API 21 and later the scan is filtered to the given address; the older
                // startLeScan path has no filter, so the first record that parses with a name
                // decides.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.i(TAG, "startScan");
                    BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    bluetoothLeScanner.startScan(getScanFilters(scanMacDevice), getScanSettings(), getScanCallback());

                } else {
                    Log.i(TAG, "startLeScan");
                    mBluetoothAdapter.startLeScan(getLeScanCallback());
                }
            }
            result.success(null);
        } catch (Exception e) {
            result.error("startScan", e.getMessage(), e);
        }
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    private void stopScan() {
        Log.i(TAG, "stopScan");
        if (mBluetoothAdapter.isEnabled()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                bluetoothLeScanner.stopScan(getScanCallback());
            } else {
                mBluetoothAdapter.stopLeScan(getLeScanCallback());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        Log.i(TAG, "getScanCallback");
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // mDevice changes even for results whose record does not parse, so a bind
                    // targets the most recent result.
                    mDevice = result.getDevice();
                    Log.i(TAG, "getScanCallback" + mDevice);
                    checkDeviceVerify(result.getScanRecord().getBytes());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

            };
        }
        return scanCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothAdapter.LeScanCallback getLeScanCallback() {
        Log.i(TAG, "getLeScanCallback");
        if (leScanCallback == null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    mDevice = device;
                    checkDeviceVerify(scanRecord);
                }
            };
        }
        return leScanCallback;
    }

    /***
     * 解析扫描数据，判断设备是否已经被绑定
     * @param value
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    private void checkDeviceVerify(byte[] value) {
        // mVerify is overwritten on every scan result, including one that does not parse, and
        // onDescriptorWrite reads it later.
        mVerify = mProtocolTools.verify(value);
        Log.i(TAG, "checkDeviceVerify" + mVerify);
        // Only a record that parses with a name is reported and stops the scan; any other result
        // lets the scan continue.
        if (mVerify != null && mVerify.getName() != null) {
            if (mVerify.isBound()) {
                invokeMethod(DEVICEVERIFY, "is Bound");
                Log.i(TAG, "该设备已经被绑定");
            } else {
                invokeMethod(DEVICEVERIFY, "is not Bound");
                Log.i(TAG, "该设备未被绑定，可以开始连接");
            }
            stopScan();
        }

    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings() {
        if (mScanSettings == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            mScanSettings = builder.build();
        }
        return mScanSettings;
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    private List<ScanFilter> getScanFilters(String scanMacDevice) {
        // Each call builds the list from the address it is given.
        mScanFilters = new ArrayList<>();
        // setDeviceAddress throws IllegalArgumentException for an invalid address string, which
        // startScan returns as a startScan error.
        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(scanMacDevice).build();
        mScanFilters.add(filter);
        return mScanFilters;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connect(BluetoothDevice device) {
        Log.i(TAG, "Connecting sensor, please wait");
        close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(context, false, mGattCallback);
        }
        // isConnectGatt stays false until STATE_CONNECTED, so a disconnect that arrives before
        // that closes the link.
        if (mGatt != null) {
            isConnectGatt = false;
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void reConnect() {
        currentSentCommand = RECONNECT;
        Log.i(TAG, "Reconnecting sensor, please wait");
        if (mGatt != null) {
            // A true return only means the write was queued; the sensor's answer arrives as a
            // notification and goes to handshake_response.
            if (writeCharacteristic(mGatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.handshake_request(mGatt.getDevice().getName()))) {
            } else {
                invokeMethod(ERROR, "Handshake request is invalid");
                Log.i(TAG, "Handshake request is invalid");
                close();
            }
        } else {
            invokeMethod(ERROR, "mGatt 为空");
            Log.i(TAG, "mGatt 为空");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void unBindDevice() {

        if (mGatt != null) {
            currentSentCommand = UNBIND;
            Log.i(TAG, "Sending unBind command");
            if (!writeCharacteristic(mGatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.unBind_request())) {
                invokeMethod(ERROR, "unbind request is invalid");
                Log.i(TAG, "unbind request is invalid");
            }

        } else {
            invokeMethod(ERROR, "mGatt 为空");
            Log.i(TAG, "mGatt 为空");
        }
    }


    /**
     * Writes whatever mCharacteristic holds when it runs, 100 ms after writeCharacteristic queued
     * it; exceptions from the write are only printed.
     */
    private Runnable gattDelayedWriteRunnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            try {
                if (mGatt != null && mCharacteristic != null) {
                    mGatt.writeCharacteristic(mCharacteristic);
                    // After a pulled reading set REQUEST_DATA_READY, the write that follows, the
                    // next pull request, moves the state to REQUEST_DATA, which arms the resend in
                    // onCharacteristicWrite.
                    if (dataSynchronizationState == REQUEST_DATA_READY) {
                        dataSynchronizationState = REQUEST_DATA;
                    }
                    mCharacteristic = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


    /**
     * Requests the reading after maxGSId and makes PULLGLUCOSE the current step; pull_glucose
     * reposts it after each new reading, so ids are walked upward, e.g. maxGSId 41 requests 42,
     * then 43.
     */
    private Runnable pullGlucose = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            try {
                if (mGatt != null) {
                    currentSentCommand = PULLGLUCOSE;
                    Log.i(TAG, "Pull glucose......" + String.valueOf(maxGSId + 1));
                    writeCharacteristic(mGatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.pullGlucose_request(maxGSId + 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Created in setup; all three runnables are posted to it.
     */
    private Handler mHandler;

    /**
     * Resend of the last pull request: it writes again only while the state is still REQUEST_DATA,
     * that is, no reading has come back; pull_glucose removes it and nulls mPullCharacteristic
     * when one does.
     */
    private Runnable gattWriteRunnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            try {
                if (mGatt != null && mPullCharacteristic != null) {
                    if (dataSynchronizationState == REQUEST_DATA) {
                        mGatt.writeCharacteristic(mPullCharacteristic);
                        mPullCharacteristic = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * True once the link reports connected; a later disconnect only reports an Error, while one
     * before it also closes the link.
     */
    private boolean isConnectGatt = false;


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status = " + status + ",newState = " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "连接上了");
                // Adopts the connected object as mGatt, replacing whatever was stored before.
                mGatt = gatt;
                isConnectGatt = true;
                // Service discovery is the next step; if it cannot start, the link is closed.
                if (!gatt.discoverServices()) {
                    gatt.close();
                    close();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnect is reported to Dart as an Error.
                invokeMethod(ERROR, "设备已断开连接");
                Log.i(TAG, "断开连接");
                if (!isConnectGatt) {
                    gatt.close();
                    close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "发现服务了");
                // Enabling notifications writes the descriptor; onDescriptorWrite continues once
                // that write completes, and a failed enable closes the link.
                if (!setCharacteristicNotification(gatt, UUIDList.serviceUUID, UUIDList.nCharacteristicUUID, true)) {
                    close();
                }
            } else {
                Log.i(TAG, "发现服务中出错");
                close();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // First point where the sensor can take commands: a device the scan found bound gets
            // the reconnect handshake, an unbound one the handshake that starts the chain
            // handshake, self-test, time sync, low power, init.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "开始写入特征");
                if (mVerify.isBound()) {
                    Log.i(TAG, "该设备已经被绑定，开始重连");
                    reConnect();
                } else {
                    Log.i(TAG, "该设备未被绑定，开始连接");
                    currentSentCommand = HANDSHAKE;
                    Log.i(TAG, "Sending handshake command");
                    if (!writeCharacteristic(gatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.handshake_request(gatt.getDevice().getName()))) {
                        invokeMethod(ERROR, "Handshake request is invalid");
                        Log.i(TAG, "Handshake request is invalid");
                        close();
                    }
                }
            } else {
                close();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Confirms a request went out, dispatched on the first byte of the value written;
            // apart from the pull case every branch only logs.
            byte[] data = characteristic.getValue();
            Log.i(TAG, "onCharacteristicWrite ===" + String.valueOf(data[0]));
            if (status == BluetoothGatt.GATT_SUCCESS && data != null && data.length > 0) {
                switch (data[0]) {
                    case 3:
                        Log.i(TAG, "version_request success " + HexadecimalTools.ByteArrayToStrs16(data));
                        break;
                    case 5:
                        Log.i(TAG, "wakeup_request success ");
                        break;
                    case 67:
                        Log.i(TAG, "check_request success");
                        break;
                    case 72:
                        Log.i(TAG, "handshake_request success");
                        break;
                    case 8:
                        Log.i(TAG, "bgInput_request success " + HexadecimalTools.ByteArrayToStrs16(data));
                        break;
                    case 85:
                        Log.i(TAG, "pull_request success ");
                        // The state is REQUEST_DATA only for requests sent after a reading was
                        // handled, so the first request of a pull, sent while the state is
                        // END_DATA, is not resent.
                        if (dataSynchronizationState == REQUEST_DATA) {
                            mPullCharacteristic = characteristic;
                            mHandler.postDelayed(gattWriteRunnable, 500);
                        }
                        break;
                    case 82:
                        Log.i(TAG, "timeGlucose_request success");
                        break;
                    case 84:
                        Log.i(TAG, "setDate_request success");
                        break;
                    case 87:
                        Log.i(TAG, "lowPower_request success");
                        break;
                    case 83:
                        Log.i(TAG, "init_request success");
                        break;
                    case 88:
                        Log.i(TAG, "unBind_request success");
                        break;
                    case 9:
                        Log.i(TAG, "pullNoAlgorithm_request success");
                        break;

                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            Log.i(TAG, "onCharacteristicChanged ===" + String.valueOf(data[0]));
            if (data.length > 0) {
                switch (data[0]) {
                    case 3:
                        Log.i(TAG, "version_response success " + HexadecimalTools.ByteArrayToStrs16(data));
                        // The version answer is parsed, handed back to ProtocolTools and followed
                        // by a time-sync request, without changing currentSentCommand.
                        ProtocolTools.TransmitterVersion transmitterVersion = mProtocolTools.transmitterVersion_response(data);
                        mProtocolTools.transmitterVersion_response(transmitterVersion);
                        writeCharacteristic(gatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.setDate_request());
                        break;
                    case 5:
                        Log.i(TAG, "wakeup response " + HexadecimalTools.ByteArrayToStrs16(data));
                        break;
                    case 67:
                        check_response(gatt, data);
                        break;
                    case 72:
                        handshake_response(gatt, data);
                        break;
                    case 71:
                        // Pulled readings go to pull_glucose in every step; that method checks the
                        // step itself.
                        pull_glucose(gatt, data);
                        break;
                    case 68:
                        // Live readings are used only while STARTRECEIVEDATA is the current step
                        // and are otherwise dropped.
                        if (currentSentCommand == STARTRECEIVEDATA) {
                            ProtocolTools.Glucose glucose = mProtocolTools.getGlucose(data);
                            algorithm(glucose, RECEIVEGIUCOSEFORMDEVICE, data);
                        }
                        break;
                    case 84:
                        setDate_response(gatt, data);
                        break;
                    case 83:
                        init_response(gatt, data);
                        break;
                    case 88:
                        unBind_response(gatt, data);
                        break;
                    case 87:
                        lowPower_response(gatt, data);
                        break;
                    case 8:
                        Log.i(TAG, "noAlgorithm 参比" + HexadecimalTools.ByteArrayToStrs16(data));
                        break;
                    case 9:
                        Log.i(TAG, "noAlgorithm 数据" + HexadecimalTools.ByteArrayToStrs16(data));
                        break;

                }
            }

        }

    };


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean writeCharacteristic(@NonNull BluetoothGatt gatt,
                                        @NonNull String serviceUUID,
                                        @NonNull String charUUID,
                                        @NonNull byte[] data) {
        try {
            BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            if (gattService != null) {
                mCharacteristic = gattService.getCharacteristic(UUID.fromString(charUUID));
                if (mCharacteristic != null) {
                    mCharacteristic.setValue(data);
                    return mHandler.postDelayed(gattDelayedWriteRunnable, 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean setCharacteristicNotification(BluetoothGatt gatt, String serviceUUID, String charUUID, boolean enable) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
        if (gattService != null) {
            Log.i(TAG, "111111");
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(charUUID));
            if (characteristic != null) {
                Log.i(TAG, "2222222");
                boolean ret = gatt.setCharacteristicNotification(characteristic, enable);
                if (ret) {
                    for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
                        if (dp != null) {
                            Log.i(TAG, "333333");
                            Log.i(TAG, String.valueOf(characteristic.getProperties()));
                            Log.i(TAG, String.valueOf(BluetoothGattCharacteristic.PROPERTY_NOTIFY));
                            Log.i(TAG, String.valueOf(BluetoothGattCharacteristic.PROPERTY_INDICATE));
                            // The notify value is used when the characteristic supports notify,
                            // the indicate value when it only supports indicate, and the notify
                            // value when it supports neither.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                Log.i(TAG, "444444");
                                dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                Log.i(TAG, "555555");
                                dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            } else {
                                Log.i(TAG, "666666");
                                dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                            mGatt.writeDescriptor(dp);
                        }
                    }
                }
                return ret;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void close() {
        try {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
                isConnectGatt = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mGatt = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void handshake_response(BluetoothGatt gatt, byte[] data) {
        if (currentSentCommand == RECONNECT) {
            if (mProtocolTools.handshake_response(data)) {
                Log.i(TAG, "Handshake response is valid");
                currentSentCommand = -1;
                invokeMethod(RECONNECTDEVICE, SUCCEED);
            } else {
                Log.i(TAG, "Handshake response is invalid");
                invokeMethod(RECONNECTDEVICE, FAILED);
                invokeMethod(ERROR, "Handshake response is invalid");
                close();
            }
        } else {

            if (mProtocolTools.handshake_response(data)) {
                Log.i(TAG, "Handshake response is valid");
                Log.i(TAG, "Hints: Please click HWSelfTest button");
                currentSentCommand = HWSELFTEST;
                Log.i(TAG, "Sending hardware self test command");
                writeCharacteristic(gatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.check_request());
            } else {
                Log.i(TAG, "Handshake response is invalid");
                invokeMethod(ERROR, "Handshake response is invalid");
                close();
            }
        }


    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void check_response(BluetoothGatt gatt, byte[] data) {
        // Success and the low-battery code both go on to time sync, the latter after an Error
        // event; a temperature failure closes the link, and any other code is only logged with no
        // further request sent.
        int code = mProtocolTools.check_response(data);
        if (code == ProtocolTools.SUCCESS) {
            Log.i(TAG, "Hardware self test response is valid");
            currentSentCommand = SYNCTIME;
            Log.i(TAG, "Sending sync time command");
            writeCharacteristic(gatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.setDate_request());
        } else {
            Log.i(TAG, "Hardware self test response is invalid");

            if (code == ProtocolTools.CHECK_FAIL_POWER) {
                Log.i(TAG, "Hardware self test battery low! 但是还是会同步时间！！！！！！");
                invokeMethod(ERROR, "Test battery low！");

                currentSentCommand = SYNCTIME;
                Log.i(TAG, "Sending sync time command");
                writeCharacteristic(gatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.setDate_request());

            } else if (code == ProtocolTools.CHECK_FAIL_TEMPERATURE) {
                Log.i(TAG, "Hardware self test temperature sensor failure!");

                invokeMethod(ERROR, "Hardware self test temperature sensor failure!");
                close();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setDate_response(BluetoothGatt gatt, byte[] data) {
        // A valid time-sync answer leads to the low-power request; an invalid one reports an Error
        // and closes the link.
        if (mProtocolTools.setDate_response(data)) {
            Log.i(TAG, "Sync time response is valid");
            Log.i(TAG, "Hints: Please click LPMode button");
            currentSentCommand = LOWPOWERMODE;
            Log.i(TAG, "Sending enter lowe power mode command");
            writeCharacteristic(gatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.lowPower_request());
        } else {
            Log.i(TAG, "Sync time response is invalid");
            invokeMethod(ERROR, "Sync time response is invalid");
            close();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void lowPower_response(BluetoothGatt gatt, byte[] data) {
        // A valid low-power answer leads to the init request, the last one of the bind chain.
        if (mProtocolTools.lowPower_response(data)) {
            Log.i(TAG, "Sensor low power response is valid");
            Log.i(TAG, "Hints: Please click StartInit button");
            currentSentCommand = STARTINIT;
            Log.i(TAG, "Sending start initialization command");
            writeCharacteristic(gatt, UUIDList.serviceUUID, UUIDList.wCharacteristicUUID, mProtocolTools.init_request());
        } else {
            Log.i(TAG, "Sensor low power response is invalid");
            invokeMethod(ERROR, "Sensor low power response is invalid");
            close();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void init_response(BluetoothGatt gatt, byte[] data) {
        // Last step of the bind chain: success clears currentSentCommand and reports BindDevice
        // Succeed; failure reports Error and BindDevice Failed, then closes.
        if (mProtocolTools.init_response(data)) {
            Log.i(TAG, "Start initialization response is valid");
            Log.i(TAG, "Hints: Please wait 3 minutes for GLU data");
            currentSentCommand = -1;
            invokeMethod(BINDDEVICE, SUCCEED);
        } else {
            Log.i(TAG, "Start initialization response is invalid");
            invokeMethod(ERROR, "Start initialization response is invalid");
            invokeMethod(BINDDEVICE, FAILED);
            close();
        }
    }

    // Data synchronization
    private int dataSynchronizationState = END_DATA;


    //接收的glu数据
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void pull_glucose(BluetoothGatt gatt, byte[] data) {
        // A reading has arrived, so the pending resend of the pull request is cancelled before
        // anything else.
        mHandler.removeCallbacks(gattWriteRunnable);
        mPullCharacteristic = null;
        Log.i(TAG, "pull_response success");
        ProtocolTools.Glucose glucose = mProtocolTools.getGlucose(data);
        if (glucose != null) {
            // A year of 2000 or earlier ends the sync and unbinds; an id of 65535 or more, or a
            // negative one, ends the sync with PullGluCoseEnd; otherwise, while a pull is the
            // current step, a new id is processed and the next one requested.
            if (glucose.getYear() <= 2000) {
                dataSynchronizationState = END_DATA;
                Log.i(TAG, "数据问题，解除绑定");
                unBindDevice();
            } else if (glucose.getId() >= 65535 || glucose.getId() < 0) {
                dataSynchronizationState = END_DATA;
                mHandler.removeCallbacks(pullGlucose);
                Log.i(TAG, "数据已经最新，同步结束");
                invokeMethod(PULLGIUCOSEEND, SUCCEED);
            } else if (currentSentCommand == PULLGLUCOSE) {
                // A repeat of maxGSId is not processed and nothing further is requested, so the
                // pull stops there.
                if (maxGSId != glucose.getId()) {
                    Log.i(TAG, "拉" + maxGSId + "1个数据");
                    // E.g. maxGSId 41 and a reading with id 42: the state becomes
                    // REQUEST_DATA_READY, maxGSId becomes 42, algorithm runs, and id 43 is
                    // requested 100 ms later.
                    dataSynchronizationState = REQUEST_DATA_READY;
                    maxGSId = glucose.getId();
                    algorithm(glucose, PULLGIUCOSEFORMDEVICE,data);
                    mHandler.postDelayed(pullGlucose, 100);
                }  else {
                    Log.i(TAG, "这个数据重复了");
                }
            }

        } else {
            // A notification that does not parse as a reading drops the link.
            Log.i(TAG, "断开连接了");
            gatt.disconnect();
        }
    }

    //id   Iws Ibs Ts   BgDataInfo  TimeSampleNumber
    private void algorithm(ProtocolTools.Glucose glucose,String methodName,byte[] data){
        // Rebuilds the whole history up to this reading from extra_data, adds a reference group
        // when one was just entered, runs AlgorithmTools on it, writes the history back into
        // extra_data and sends a result map under methodName; the arrays are indexed by reading
        // id, so each has id + 1 slots.
        int id = glucose.getId();
        //电流
        float Iw = (float) (glucose.getIw() * 1.0 / 10.0);
        float Ib = (float) (glucose.getIb() * 1.0 / 10.0);
        float T = glucose.getT();
        int day = glucose.getDay();
        int hour = glucose.getHour();
        if (isBg) {
            // The reading that carries a fresh reference marks itself with BGICount 1 and stores
            // the reference, scaled by 18, in MG.
            BGICount = 1;
            BGCount = 1;
            MG = inputBg * 18;
        } else {
            //manual is not entered
            invokeMethod("UnEnteredGlu","CGM Demo: glu reference is not entered");
            Log.i(TAG, "CGM Demo: glu reference is not entered");
            // BGICount is 1 only on the reading right after a reference was entered. Later
            // live and pulled readings raise it to 2, 3 and so on, so the reference group below is
            // appended only once. It stays 0 until the first reference.
            if (BGICount > 0) {
                BGICount++;
            }
            if (methodName == RECEIVEGIUCOSEFORMDEVICE){
                MG = 0;
            }

        }
        Log.i(TAG, "BGICount:" + BGICount);
        Log.i(TAG, "BGCount:" + BGCount);
        Log.i(TAG, "_extra_data 1=" + extra_data);

        HistoryData historyData = new HistoryData();
        //Iws
        String[] _Iws = {};
        // Without extra_data all four arrays stay empty, so the history starts from zeros and
        // holds no reference groups; with it, all four keys must be present, since each value is
        // split directly.
        if (extra_data != null) {
            _Iws = extra_data.get("Iws").split(",");
        }
        //Ibs
        String[] _Ibs = {};
        if (extra_data != null) {
            _Ibs = extra_data.get("Ibs").split(",");
        }
        //Ts
        String[] _Ts = {};
        if (extra_data != null) {
            _Ts = extra_data.get("Ts").split(",");
        }
        //BGInformation
        String[] bg_Information = {};
        if (extra_data != null) {
            bg_Information = extra_data.get("BGInformation").split(",");
        }

        // Each reference group is four ints in the order reading id, reference value, day count,
        // hour; the division drops a trailing partial group, e.g. 8 values give 2 groups and 6
        // values give 1.
        bgIndex = bg_Information.length / 4;
        //本次传递的
        float[] Iws = new float[id + 1];
        float[] Ibs = new float[id + 1];
        float[] Ts = new float[id + 1];
        //以前的拼接
        // Ids that the history does not hold (none held, or fewer than id) stay 0.
        for (int i = 0; i <= id; i++) {
            // The current reading always fills slot id, whatever the history held there; e.g. id 3
            // with two held values gives h0, h1, 0, Iw. Ibs and Ts are read at the Iws positions,
            // so their strings need at least as many values.
            if (i == id) {
                Iws[i] = Iw;
                Ibs[i] = Ib;
                Ts[i] = T;
            } else if (i < _Iws.length) {
                Iws[i] = Float.parseFloat(_Iws[i]);
                Ibs[i] = Float.parseFloat(_Ibs[i]);
                Ts[i] = Float.parseFloat(_Ts[i]);
            }
        }
        // Copies only the complete groups as ints; a value that is not an integer throws
        // NumberFormatException.
        int[] BG_Information = new int[(bgIndex) * 4];
        for (int i = 0; i < (bgIndex) * 4; i++) {
            BG_Information[i] = Integer.parseInt(bg_Information[i]);
        }
        // Only the reading carrying a fresh reference grows the array by one group at the end and
        // raises bgIndex; e.g. one held group and a reference at id 20, hour 9, on the first
        // reference day gives 8 ints ending 20, MG, 1, 9.
        if (BGICount == 1) {
            BG_Information = new int[(bgIndex + 1) * 4];
            for (int i = 0; i < (bgIndex) * 4; i++) {
                BG_Information[i] = Integer.parseInt(bg_Information[i]);
            }
            int newBgId = id;
            int newBg = MG;
            if (this.day != day) {
                this.day = day;
                dayCount++;
            }
            int newBgDayId = dayCount;
            int newBgDayHour = hour;
            BG_Information[(bgIndex + 1) * 4 - 1] = newBgDayHour;
            BG_Information[(bgIndex + 1) * 4 - 2] = newBgDayId;
            BG_Information[(bgIndex + 1) * 4 - 3] = newBg;
            BG_Information[(bgIndex + 1) * 4 - 4] = newBgId;
            Log.i(TAG, "BG_Information NewBg: " + BG_Information[(bgIndex + 1) * 4 - 3]);
            Log.i(TAG, "BG_Information NewBgId: " + BG_Information[(bgIndex + 1) * 4 - 4]);
            bgIndex++;
        }
        Iws[id] = Iw;
        Ibs[id] = Ib;
        Ts[id] = T;
        Log.i(TAG, "Iws.length:" + Iws.length);
        // The history fields are filled whether or not history existed on entry.
        historyData.setGlucoseId( glucose.getId());
        historyData.setIws( Iws);
        historyData.setIbs( Ibs);
        historyData.setTs( Ts);
        historyData.setBGInformation( BG_Information);
        // The time-sample number starts as the reading id and is replaced below by the previous
        // result's number when there is one.
        historyData.setTimeSampleNumber( glucose.getId());
        Log.i(TAG, "historyData1=" + historyData.toString());

        // Serialises the three arrays back into comma-separated strings of id + 1 values each, the
        // form the next call splits.
        String _ibs_str = "";
        String _iws_str = "";
        String _ts_str = "";
        for (int i = 0; i <= id; i++) {
            if (i == 0) {
                _iws_str = String.valueOf(Iws[i]);
                _ibs_str = String.valueOf(Ibs[i]);
                _ts_str = String.valueOf(Ts[i]);
            } else {
                _iws_str = _iws_str + "," + Iws[i];
                _ibs_str = _ibs_str + "," + Ibs[i];
                _ts_str = _ts_str + "," + Ts[i];
            }
        }
        String bgInformation_sts = "";
        // Writes only the first bgIndex groups, which after a fresh reference includes the new
        // one.
        for (int i = 0; i < (bgIndex) * 4; i++) {
            if (i == 0) {
                bgInformation_sts = String.valueOf(BG_Information[i]);
            } else
                bgInformation_sts = bgInformation_sts + "," + BG_Information[i];
        }
        // A new map replaces extra_data; each Count key holds the number of values, e.g. id 3
        // gives IwsCount 4, and BGInformationCount is empty when there are no groups.
        extra_data = new HashMap<String, String>();
        extra_data.put("glucoseId", String.valueOf(id));
        extra_data.put("Iws", _iws_str);
        extra_data.put("IwsCount", String.valueOf(id + 1));
        extra_data.put("Ibs", _ibs_str);
        extra_data.put("IbsCount", String.valueOf(id + 1));
        extra_data.put("Ts", _ts_str);
        extra_data.put("TsCount", String.valueOf(id + 1));
        extra_data.put("BGInformation", bgInformation_sts);
        extra_data.put("BGInformationCount", bgIndex == 0 ? "" : String.valueOf((bgIndex) * 4));
        Log.i(TAG, "_extra_data 2=" + extra_data);

        // On the first reading no previous result exists, so the time-sample number stays at the
        // reading id.
        if (currentGlucose != null) {
            historyData.setTimeSampleNumber( currentGlucose.getTimeSampleNumber());
            Log.i(TAG, "lastGlucose timeSampleNumber: " + currentGlucose.getTimeSampleNumber());
            Log.i(TAG, "historyData=" + historyData.toString());
        }
        // Runs the algorithm on the complete history; everything after this reads its result.
        currentGlucose = AlgorithmTools.getInstance().algorithmGlucose(historyData);
        // A reference the algorithm rejects is not kept: the history keeps the groups it had
        // before, so the next reading appends the reference once.
        if (isBg && currentGlucose.getErrorCode() != ErrorCode.NONE) {
            extra_data.put("BGInformation", TextUtils.join(",", bg_Information));
            // bgIndex still counts the rejected group here, so the count is (bgIndex - 1) * 4, and
            // empty when that leaves no group.
            extra_data.put("BGInformationCount", bgIndex == 1 ? "" : String.valueOf((bgIndex - 1) * 4));
        }
        Log.i(TAG, "currentGlucose=" + currentGlucose.toString());
        Log.i(TAG, "currentGlucose timeSampleNumber: " + currentGlucose.getTimeSampleNumber());
        {//打印测试

            Log.i(TAG, "算法版本号:" + AlgorithmTools.getInstance().getVersion().toString());
            Log.i(TAG, "date:" + glucose.getYear() + "-" + glucose.getMonth() + "-" + glucose.getDay());
            Log.i(TAG, "time:" + String.valueOf(glucose.getHour()) + ":" + (glucose.getMinute() >= 10 ? String.valueOf(glucose.getMinute()) : "0" + String.valueOf(glucose.getMinute())));
            Log.i(TAG, "value:" + currentGlucose.getShowGlucose());//血糖值
            Log.i(TAG, "origin_data:" + HexadecimalTools.ByteArrayToStrs16(data));
            Log.i(TAG, "annotation:" + glucose.getId());
            Log.i(TAG, "detail: " + "ID:" + glucose.getId() + "   " +
                    "Date:" + glucose.getYear() + "-" + glucose.getMonth() + "-" + glucose.getDay() + " " +
                    glucose.getHour() + ":" + (glucose.getMinute() >= 10 ? String.valueOf(glucose.getMinute()) : "0" + String.valueOf(glucose.getMinute())) +
                    "Thermistor:" + glucose.getT() + "℃   " +
                    "Battery percent:" + glucose.getElectric() + "%" + "   errorCode:" + currentGlucose.getErrorCode() +
                    "");
        }
        // Result for Dart: date, time with zero-padded minutes (e.g. 9:05), the displayed glucose
        // as a string, the raw bytes in hex, the id as annotation, the new history and code.
        Map<String, Object> map = new HashMap<String, Object>();

        {
            map.put("date", glucose.getYear() + "-" + glucose.getMonth() + "-" + glucose.getDay());
            map.put("time", String.valueOf(glucose.getHour()) + ":" + (glucose.getMinute() >= 10 ? String.valueOf(glucose.getMinute()) : "0" + String.valueOf(glucose.getMinute())));
            map.put("value", currentGlucose.getShowGlucose() + "");
            map.put("origin_data", HexadecimalTools.ByteArrayToStrs16(data));
            map.put("annotation", glucose.getId() + "");//注释
            map.put("extra_data", extra_data);
            // code is "correct" only when a reference was applied and accepted; in every other
            // case it is the algorithm's error id as a string, for readings without an error as
            // well.
            map.put("code", isBg ? currentGlucose.getErrorCode() == ErrorCode.NONE? "correct" : String.valueOf(currentGlucose.getErrorCode().getErrorId()): String.valueOf(currentGlucose.getErrorCode().getErrorId()));
        }
        invokeMethod(methodName, map);
        //发算法错误码
        if(methodName.equals(RECEIVEGIUCOSEFORMDEVICE )){
            if(currentGlucose.getErrorCode() == ErrorCode.ERROR_CURRENT_SMALL){
                invokeMethod(ERROR, "103");
            }else if(currentGlucose.getErrorCode() == ErrorCode.ERROR_RECOVERY){
                invokeMethod(ERROR, "105");
            }
        }
        // An accepted reference ends calibration with BGCheckID carrying the reading id; a
        // rejected one keeps isBg, so the next reading tries the same reference again, and errors
        // other than these two send no BGCheckID.
        if (isBg) {
            if (currentGlucose.getErrorCode() == ErrorCode.NONE) {
                invokeMethod(BGCHECKID, id );
                isBg = false;
            } else {
                if(currentGlucose.getErrorCode() == ErrorCode.ERROR_CURRENT_SMALL){
                    invokeMethod(BGCHECKID, "校准失败103" );
                }else if(currentGlucose.getErrorCode() == ErrorCode.ERROR_RECOVERY){
                    invokeMethod(BGCHECKID, "校准失败105" );
                }
                //算法报错的校准错误
                isBg = true;
                bgIndex--;
            }
        } else {
            isBg = false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void unBind_response(BluetoothGatt gatt, byte[] data) {
        // Success reports UnbindDevice Succeed and closes the link; failure reports Failed and an
        // Error but keeps the link open.
        if (mProtocolTools.unBind_response(data)) {
            Log.i(TAG, "UnBind response is valid");
            Log.i(TAG, "Hints: Please terminate the App");
            invokeMethod(UNBINDDEVICE, SUCCEED);
            close();

        } else {
            invokeMethod(UNBINDDEVICE, FAILED);
            invokeMethod(ERROR, "UnBind response is invalid");
            Log.i(TAG, "UnBind response is invalid");
        }
    }


    private void invokeMethod(final String method, final Object arguments) {
        // Channel calls are made on the UI thread, so every event, including those raised in GATT
        // callbacks, is posted there; channel is read when the runnable runs, not when it is
        // posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(method, arguments);
            }
        });

    }


    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are never consumed here; returning false leaves them to other
        // listeners.
        return false;
    }

}
