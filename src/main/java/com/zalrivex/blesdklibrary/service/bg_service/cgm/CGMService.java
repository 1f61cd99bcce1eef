/*
 * Connects the SDK's callers to one BLE transmitter. onCreate makes the CGMSManager with this
 * service as its callbacks, startScanFor finds the device named by the lot, and onDeviceReady runs
 * the PIN pairing. Most requests return an Observable built by answer, which turns any error into
 * a result code and subscribes on io. Others subscribe at once and report through callBack, which
 * posts to the main looper and drops the result when no pair callback is set. Connection and
 * sensor state are kept in status and sensorActive but pushed only after observeStatus. Device
 * type and transmitter software version are written to preferences by scanning and pairing, and
 * startSensor depends on both.
 */
package com.zalrivex.blesdklibrary.service.bg_service.cgm;

import app.model.SensorRecord;
import app.util.PrefsUtils;
import app.ble.callback.BleDeviceCallback;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalrivex.blesdklibrary.api.callback.GluCGMHistoryDataCallBackImpl;
import com.zalrivex.blesdklibrary.api.callback.TransmitterPairCallBack;
import com.zalrivex.blesdklibrary.models.callRequestModel.CalibrationModel;
import com.zalrivex.blesdklibrary.models.callRequestModel.HistoryDataRequestParamModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMCurStatueModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResResultModel;
import com.zalrivex.blesdklibrary.models.callbackModel.CGMResStatue;
import com.zalrivex.blesdklibrary.models.callbackModel.HisCountModel;
import com.zalrivex.blesdklibrary.models.callbackModel.ResCGMValueModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorInfoModel;
import com.zalrivex.blesdklibrary.models.callbackModel.SensorStartTimeModel;
import com.zalrivex.blesdklibrary.models.callbackModel.TransmitterVersionModel;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.SessionStartTime;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's background service: it owns the transmitter's CGMSManager and is its callbacks object,
 * scans for the transmitter of a lot, pairs with it and answers every IWarpper job. Results go back
 * as CGMResResultModel: as the returned Observable (its BLE work runs on the io scheduler, as
 * CGMSManager's synchronous calls refuse the main thread; it never ends in an error) or through the
 * TransmitterPairCallBack, which is always called on the main thread.
 */
public class CGMService extends Service implements BleDeviceCallback {
    private static final String TAG = "CGMService";

    /**
     * Returned by onBind to every client; callers reach the service through getService or ask for
     * the history count directly on the binder.
     */
    public class CgmBinder extends Binder {
        public CGMService getService() {
            return CGMService.this;
        }

        /**
         * Aborts any record transfer, then asks the transmitter how many records it stores.
         */
        public Observable<CGMResResultModel> getHistoryDataCount() {
            // Uses manager, which exists only after onCreate; the count is wrapped in a
            // HisCountModel, and any error of the read becomes GET_HISTORY_COUNT_ERROR.
            return answer(manager.readRecordsCount().map(response -> {
                HisCountModel model = new HisCountModel();
                model.setHisCount(response.getCount());
                return CGMResResultModel.handleSuccess(model);
            }), CGMResStatue.GET_HISTORY_COUNT_ERROR);
        }
    }

    /**
     * A single binder, so every bound client works with the same service and the same manager.
     */
    private final CgmBinder binder = new CgmBinder();
    /**
     * Every pair callback goes through this handler and so runs on the main thread, whichever
     * thread produced the result.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate; every BLE call goes through it, so no method here may run before
     * onCreate.
     */
    private CGMSManager manager;
    /**
     * May be null; callBack then drops each result without reporting it.
     */
    private TransmitterPairCallBack pairCallback;
    private BluetoothLeScanner scanner;
    /**
     * Non-null only while a scan is running: the scan callback ignores results once it is null,
     * and stopScan uses it to decide whether the scanner must be stopped.
     */
    private String scanLot;
    /**
     * Stays false until observeStatus runs, so earlier state changes update status but are not
     * reported.
     */
    private boolean statusObserved;
    /**
     * State before any connection; observeStatus reports this if nothing has changed yet.
     */
    private CGMCurStatueModel status = new CGMCurStatueModel("disconnected", "未连接");
    /**
     * Follows the last known running flag from a sensor status read, a live record's stopped flag
     * or a successful start.
     */
    private boolean sensorActive;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new CGMSManager(this);
        // Must be set before any connect, because every connection event reaches this service only
        // through these callbacks.
        manager.setGattCallbacks(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clearing scanLot first makes a late scan result return early instead of connecting while
        // the disconnect is queued.
        stopScan();
        manager.disconnect().enqueue();
        super.onDestroy();
    }

    public CgmBinder getBinder() {
        return binder;
    }

    public void setPairCallback(TransmitterPairCallBack pairCallback) {
        this.pairCallback = pairCallback;
    }

    /**
     * Scans until the transmitter whose advertised name is the lot answers, then connects to it.
     * The lot tells the device type (stored as "i3_device_yes" before the connection initializes):
     * a lot beginning with "M2" is type 2 (plain readings), any other is type 1 (encrypted).
     */
    public void startScanFor(final String lot) {
        // Ends any earlier scan, so only one lot is searched for at a time.
        stopScan();
        if (manager.isConnected()) {
            // A live link is closed first, and the scan restarts from the disconnect's done
            // callback, so the new lot is searched for only after the old device is gone.
            manager.disconnect().done(device -> startScanFor(lot)).enqueue();
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        // Android returns a null scanner when Bluetooth is off; that case is reported as the
        // Bluetooth result and no scan starts.
        if (scanner == null) {
            pairResult(CGMResResultModel.handleBluetooth());
            return;
        }
        // Stored as transmitter_id_key, which getTransmitterVersion later reports as the
        // transmitter name.
        PrefsUtils.putString(this, "transmitter_id_key", lot);
        // For example, lot "M2A01" stores 2 and lot "G7X01" stores 1.
        PrefsUtils.putInt(this, "i3_device_yes", lot.startsWith("M2") ? 2 : 1);
        // Set before startScan, so the callback can already match the first result.
        scanLot = lot;
        setStatus("scanning", "正在扫描");
        scanner.startScan(scanCallback);
    }

    /**
     * Kept in a field because stopScan must pass the same instance the scan was started with.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result is ignored after stopScan, when it has no scan record, or when its
            // advertised name is not exactly the lot.
            if (scanLot == null || result.getScanRecord() == null
                    || !scanLot.equals(result.getScanRecord().getDeviceName())) {
                return;
            }
            // Stopped before connecting, so later advertisements of the same device cannot start a
            // second connect.
            stopScan();
            // A direct connection with two retries 100 ms apart; only a final failure reaches the
            // pair callback, as CONNECT_FAILED with its status code. A successful connect is not
            // reported here: it continues through onDeviceReady and pair.
            manager.connect(result.getDevice())
                    .retry(2, 100)
                    .useAutoConnect(false)
                    .fail((device, code) -> pairResult(CGMResResultModel.handleResponse(CGMResStatue.CONNECT_FAILED, "连接失败 " + code)))
                    .enqueue();
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan that cannot start is reported to the caller as a pairing failure with the
            // scanner's error code.
            pairResult(CGMResResultModel.handleResponse(CGMResStatue.CONNECT_FAILED, "扫描失败 " + errorCode));
        }
    };

    private void stopScan() {
        // stopScan is called on the scanner only when a scan was started, which also avoids a null
        // scanner.
        if (scanLot != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanLot = null;
    }

    /**
     * Stops any scan, then broadcasts the given action as a bare intent with no extras.
     */
    public void stopScanAndBroadcast(String action) {
        stopScan();
        sendBroadcast(new Intent(action));
    }

    /**
     * Runs once the transmitter is ready: sends the stored "cgm_pin" as the key (the transmitter
     * answers status 1 when it is its PIN), reads the PIN the transmitter defines (uint32, low byte
     * first) and compares it as a number too, then stores the transmitter's software version as
     * "transmitter_software" (ReadingParser reads it). A failed pairing disconnects.
     */
    private void pair() {
        // Defaults to the empty string; a PIN that is not a number makes parseLong throw, and
        // onErrorReturn turns that into CONNECT_FAILED.
        final String pin = PrefsUtils.getString(this, "cgm_pin", "");
        // One shared result for both PIN checks, so a rejected key and a mismatched defined PIN
        // look the same to the caller.
        final Observable<CGMResResultModel> pinError = Observable.just(
                CGMResResultModel.handleResponse(CGMResStatue.TRANSMITTER_PIN_ERROR, "发射器PIN码错误"));
        // The three reads run strictly one after another, and the key is sent as the PIN's bytes
        // in the default charset. For example, PIN "1234" is sent as bytes 31 32 33 34 hex. A
        // defined PIN read as D2 04 00 00 gives 1234 little-endian, so both checks pass, and
        // toUnsignedLong keeps values above 2^31 positive so they still compare with parseLong's
        // result.
        manager.observeSendKey(pin.getBytes())
                .flatMap(key -> key.getResult()[0] != 1 ? pinError
                        : manager.readCgmDefinedPinObservable().flatMap(defined -> Long.parseLong(pin) != Integer.toUnsignedLong(
                        ByteBuffer.wrap(defined.getResult()).order(ByteOrder.LITTLE_ENDIAN).getInt()) ? pinError
                        : manager.readTransmitterFirmwareObservable().map(firmware -> {
                            // Stored only after both PIN checks pass; startSensor reads it to
                            // choose the month base.
                            PrefsUtils.putString(this, "transmitter_software", firmware.getResult());
                            return CGMResResultModel.handleSuccess();
                        })))
                .onErrorReturn(e -> CGMResResultModel.handleResponse(CGMResStatue.CONNECT_FAILED, "配对失败 " + e))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    // Any result except SUCCESS, including a failed read turned into
                    // CONNECT_FAILED, closes the link before the caller hears of it.
                    if ((int) result.get(CGMResResultModel.CODE_TAG) != CGMResStatue.SUCCESS) {
                        manager.disconnect().enqueue();
                    }
                    pairResult(result);
                });
    }

    /**
     * Uses isReady rather than isConnected, the same check that requestBatteryLevel,
     * getTransmitterVersion and startSensor make.
     */
    public boolean isConnected() {
        return manager.isReady();
    }

    public boolean isSensorActive() {
        return sensorActive;
    }

    /**
     * The status changes only when the value changes, so repeated readings in the same state do
     * not repeat the status callback.
     */
    private void setSensorActive(boolean active) {
        if (active != sensorActive) {
            sensorActive = active;
            setStatus(active ? "sensor_running" : "sensor_stopped", active ? "传感器运行中" : "传感器未运行");
        }
    }

    /**
     * Reports the current state now and every later change of connection and sensor state.
     */
    public void observeStatus() {
        statusObserved = true;
        // Sending the current state again gives the observer an immediate first report, even when
        // nothing has changed.
        setStatus(status.getGluCgmStatue(), status.getGluCgmStatueMsg());
    }

    /**
     * Always replaces the stored state, but reports it only once observeStatus has run.
     */
    private void setStatus(String statue, String msg) {
        status = new CGMCurStatueModel(statue, msg);
        final CGMResResultModel result = CGMResResultModel.handleSuccess(status);
        if (statusObserved) {
            callBack(cb -> cb.onResGluCGMStatueCallBack(result));
        }
    }

    public void requestBatteryLevel() {
        // Without a ready link, the error is posted at once and no read is queued.
        if (!manager.isReady()) {
            callBack(cb -> cb.onResGluCGMBatteryLevelCallBack(CGMResResultModel.handleResponse(CGMResStatue.GET_BATTERY_ERROR, "发射器未连接")));
            return;
        }
        // The level arrives later, through onBatteryLevelChanged.
        manager.readBatteryLevelCharacteristic();
    }

    public Observable<CGMResResultModel> getSensorInfo() {
        // Has no readiness check of its own; any error of the read becomes
        // GET_SENSOR_STATUS_ERROR.
        return answer(manager.readCgmStatusObservable().map(cgmStatus -> {
            SensorInfoModel model = new SensorInfoModel();
            model.setCgmRunning(cgmStatus.isCgmRunning());
            model.setBatteryLow(cgmStatus.batteryLow);
            model.setSensorNoDuTo(cgmStatus.isSensorNoDuTo());
            model.setSensorStatue(cgmStatus.getSensorStatus());
            model.setTimeOffset(cgmStatus.getTimeOffset());
            model.setDeviceMac(cgmStatus.deviceMac);
            // Updates sensorActive from the status read, which may post a status change to the
            // observer while this answer is still being built.
            setSensorActive(cgmStatus.isCgmRunning());
            return CGMResResultModel.handleSuccess(model);
        }), CGMResStatue.GET_SENSOR_STATUS_ERROR);
    }

    public Observable<CGMResResultModel> getSensorStartTime() {
        return answer(manager.readSessionStartTimeObservable()
                .map(time -> CGMResResultModel.handleSuccess(startTimeModel(time))), CGMResStatue.GET_START_TIME_ERROR);
    }

    /**
     * Copies the fields one by one; used both when reading and when writing the start time, with
     * the month base unchanged.
     */
    private static SensorStartTimeModel startTimeModel(SessionStartTime time) {
        return new SensorStartTimeModel(time.getYear(), time.getMonth(), time.getDay(), time.getHours(),
                time.getMinutes(), time.getSeconds(), time.getTimeZone());
    }

    public Observable<CGMResResultModel> getTransmitterVersion() {
        // Checked before getBluetoothDevice is read, so the zip body reports the device of a ready
        // link.
        if (!manager.isReady()) {
            return Observable.just(CGMResResultModel.handleResponse(CGMResStatue.GET_VERSION_ERROR, "发射器未连接"));
        }
        // Read now, before the reads run on io, so the reported address belongs to the device that
        // was ready at call time.
        final BluetoothDevice device = manager.getBluetoothDevice();
        // zip waits for both firmware reads and combines them once; if either fails, the whole
        // answer becomes GET_VERSION_ERROR.
        return answer(Observable.zip(manager.readTransmitterFirmwareObservable(), manager.readSensorFirmwareObservable(),
                (transmitter, sensor) -> {
                    TransmitterVersionModel model = new TransmitterVersionModel();
                    model.setTransmitterSoftwareVersion(transmitter.getResult());
                    // The sensor firmware read fills the firmware setter, and the transmitter read
                    // fills the software setter.
                    model.setTransmitterFirewareVersion(sensor.getResult());
                    model.setTransmitterName(PrefsUtils.getString(this, "transmitter_id_key", null));
                    model.setDeviceMac(device.getAddress());
                    // Reports 0 when no lot has ever been scanned for.
                    model.setCgmDeviceType(String.valueOf(PrefsUtils.getInt(this, "i3_device_yes", 0)));
                    return CGMResResultModel.handleSuccess(model);
                }), CGMResStatue.GET_VERSION_ERROR);
    }

    /**
     * Reads each range through Record Access; every stored record reaches callBack on its own, with
     * isHistory true; a failed range reaches it as GET_HISTORY_ERROR.
     */
    public void readHistory(List<HistoryDataRequestParamModel> params, final GluCGMHistoryDataCallBackImpl callBack) {
        // concatMap reads the ranges strictly in turn. Each range's error is caught inside that
        // range, so a failing range yields one error result and the next range still runs. An
        // empty list sends nothing. The callback is called on the io thread, not posted to the
        // main thread like the other callbacks.
        Observable.fromIterable(params)
                .concatMap(param -> manager.observeRecordAccess(param.getStartRow(), param.getEndRow())
                        .map(record -> CGMResResultModel.handleSuccess(valueModel(record, true)))
                        .onErrorReturn(e -> CGMResResultModel.handleResponse(CGMResStatue.GET_HISTORY_ERROR, "历史数据读取失败 " + e)))
                .subscribeOn(Schedulers.io())
                .subscribe(callBack::onResGluCGMHistoryDataCallBack);
    }

    /**
     * The value goes to the transmitter in mg/dL (unit 1, mmol/L, is multiplied by 18).
     */
    public Observable<CGMResResultModel> calibrateSensor(CalibrationModel model) {
        // Rounded after conversion: for example, 6.1 mmol/L gives 109.8 and is sent as 110, while
        // a value in any other unit is only rounded.
        int mgdl = (int) Math.round(model.getUnit() == 1 ? model.getCalibrationValue() * 18 : model.getCalibrationValue());
        // Result 1 means success, 5 maps to the out-of-limit code, and every other value maps to
        // SEND_CALIBRATION_ERROR with the value in its message; the second argument is always 0.
        return answer(manager.observeCalibration(mgdl, 0).map(command -> command.getResult() == 1
                ? CGMResResultModel.handleSuccess()
                : CGMResResultModel.handleResponse(command.getResult() == 5 ? CGMResStatue.SEND_CALIBRATION_ERROR_OUT_LIMIT
                : CGMResStatue.SEND_CALIBRATION_ERROR, "校准失败 " + command.getResult())), CGMResStatue.SEND_CALIBRATION_ERROR);
    }

    public Observable<CGMResResultModel> setFactoryCalibrationCode(Integer code) {
        // Only result 1 counts as success; any other result is put into the message of
        // SEND_FACTORY_LOT_ERROR.
        return answer(manager.observeFactoryCalibrationCode(code).map(command -> command.getResult() == 1
                ? CGMResResultModel.handleSuccess()
                : CGMResResultModel.handleResponse(CGMResStatue.SEND_FACTORY_LOT_ERROR, "工厂校准码发送失败 " + command.getResult())),
                CGMResStatue.SEND_FACTORY_LOT_ERROR);
    }

    public void setSensorTime(SensorStartTimeModel model) {
        // Unlike startSensor, this checks no readiness and converts neither month nor time zone;
        // the answer carries the time as the transmitter returns it.
        manager.observeSessionStartTime(model.getYear(), model.getMonth(), model.getDay(), model.getHours(), model.getMinutes(),
                model.getSeconds(), model.getTimeZone())
                .map(time -> CGMResResultModel.handleSuccess(startTimeModel(time)))
                .onErrorReturn(e -> CGMResResultModel.handleResponse(CGMResStatue.SET_START_TIME_ERROR, "设置时间失败 " + e))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> callBack(cb -> cb.onResGluCGMSetTimeCallBack(result)));
    }

    /**
     * Starts a session (type 1: op code 257, type 2: the CGM start command), then writes its start
     * time. The month is written as SessionStartTime.getAsDate reads it back: zero-based for type 1
     * with software "", "-" or "1.0.9", one-based otherwise. The time zone goes in quarters of an
     * hour. The lot and the flag are not sent.
     */
    public void startSensor(Date startTime, String sensorLot, boolean flag) {
        // Without a ready link, only START_ERROR_UNCONNECTED is posted and nothing is written.
        if (!manager.isReady()) {
            callBack(cb -> cb.onResGluCGMStartSensorCallBack(CGMResResultModel.handleResponse(CGMResStatue.START_ERROR_UNCONNECTED, "发射器未连接")));
            return;
        }
        // 0 when nothing was ever scanned for; 0, like any value other than 1, takes the type 2
        // start command.
        final int type = PrefsUtils.getInt(this, "i3_device_yes", 0);
        final String version = PrefsUtils.getString(this, "transmitter_software", "");
        // Example: a start on 15 March has Calendar.MONTH 2, so type 1 with software "1.0.9" sends
        // 2, while type 2 sends 3.
        final boolean zeroBasedMonth = type == 1 && (version.equals("") || version.equals("-") || version.equals("1.0.9"));
        final Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        // Uses the default zone's offset at the start instant, so daylight saving is counted. For
        // example, UTC+8 gives 28800000 / 900000 = 32, and UTC-5 gives -20.
        final int zone = TimeZone.getDefault().getOffset(startTime.getTime()) / (15 * 60 * 1000);
        (type == 1 ? manager.requestSessionStartObservable() : manager.observeCgmStart())
                .flatMap(command -> command.getResult() != 1
                        ? Observable.just(CGMResResultModel.handleResponse(CGMResStatue.START_ERROR, "传感器启动失败 " + command.getResult()))
                        : manager.observeSessionStartTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + (zeroBasedMonth ? 0 : 1),
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                        cal.get(Calendar.SECOND), zone).map(time -> {
                            // The sensor is marked as running only after the start command
                            // returned 1 and the start time was written.
                            setSensorActive(true);
                            return CGMResResultModel.handleResponse(CGMResStatue.SUCCESS, "传感器启动成功");
                        }))
                .onErrorReturn(e -> CGMResResultModel.handleResponse(CGMResStatue.START_ERROR, "传感器启动失败 " + e))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> callBack(cb -> cb.onResGluCGMStartSensorCallBack(result)));
    }

    public void clearPreferences() {
        // Clears everything in the preferences PrefsUtils returns; apply writes them
        // asynchronously.
        PrefsUtils.getPrefs(this).edit().clear().apply();
    }

    /** The BLE work runs on io; an error becomes the given code. */
    private static Observable<CGMResResultModel> answer(Observable<CGMResResultModel> work, int errorCode) {
        // The error's text becomes the message under the given code, so subscribers never receive
        // onError.
        return work.onErrorReturn(e -> CGMResResultModel.handleResponse(errorCode, String.valueOf(e)))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Lets a single posting path serve every method of TransmitterPairCallBack.
     */
    private interface Call {
        void on(TransmitterPairCallBack callBack);
    }

    private void callBack(final Call call) {
        // pairCallback is read when the posted task runs, not when it was queued, so a callback
        // set or cleared in between decides who gets the result.
        main.post(() -> {
            if (pairCallback != null) {
                call.on(pairCallback);
            }
        });
    }

    private void pairResult(final CGMResResultModel result) {
        callBack(cb -> cb.onResGluCGMPairResultCallBack(result));
    }

    /**
     * Builds the value model shared by live and history results, with record.code as the id within
     * the session.
     */
    private static ResCGMValueModel valueModel(SensorRecord record, boolean isHistory) {
        ResCGMValueModel model = new ResCGMValueModel();
        model.idWithinSession = record.code;
        model.isHistory = isHistory;
        // ReadingParser puts the phone's time at parsing into the record's first field, sequence.
        model.time = record.sequence;
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe,
        // between the io and main threads; the text uses the phone's default zone.
        model.dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(record.sequence));
        model.value = record.value;
        return model;
    }

    // CGMSManager's callbacks (mCallbacks), on the main thread

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, SensorRecord sensorRecord) {
        // Each live record updates sensorActive from its stopped flag before the reading is
        // posted.
        setSensorActive(!sensorRecord.stopped);
        final CGMResResultModel result = CGMResResultModel.handleSuccess(valueModel(sensorRecord, false));
        callBack(cb -> cb.onResGluCGMReadingValueCallBack(result));
    }

    @Override
    public void onBatteryLevelChanged(@NonNull BluetoothDevice device, int batteryLevel) {
        // Reached both from requestBatteryLevel reads and from battery notifications.
        callBack(cb -> cb.onResGluCGMBatteryLevelCallBack(CGMResResultModel.handleSuccess(batteryLevel)));
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        setStatus("connecting", "正在连接");
    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {
        // Pairing starts only once the manager reports the link ready, and its result is the only
        // success report of a scan and connect.
        pair();
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        setStatus("disconnected", "连接断开");
    }

    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
        setStatus("disconnected", "连接丢失");
    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
        // Reported as a pairing failure, since no pairing will follow.
        pairResult(CGMResResultModel.handleResponse(CGMResStatue.CONNECT_FAILED, "设备不支持"));
    }

    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        // Only logged; no caller callback is made.
        Log.w(TAG, message + " (" + errorCode + ")");
    }

    /**
     * The callbacks from here on do nothing, because the state this service reports comes only
     * from the ones above.
     */
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {}

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {}

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {}

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {}

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {}

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {}

    @Override
    public void onConnected(@NonNull BluetoothDevice device) {}

    @Override
    public void onDisconnected(@NonNull BluetoothDevice device) {}

    @Override
    public void onError(@NonNull BluetoothDevice device) {}

    @Override
    public void onTimeout(@NonNull BluetoothDevice device) {}

    @Override
    public void onOperationCompleted(@NonNull BluetoothDevice device) {}

    @Override
    public void onOperationAborted(@NonNull BluetoothDevice device) {}

    @Override
    public void onOperationNotSupported(@NonNull BluetoothDevice device) {}

    @Override
    public void onOperationFailed(@NonNull BluetoothDevice device) {}
}
