/*
 * Drives a BLE continuous glucose transmitter through the Nordic BleManager request queue. When a
 * device connects, the GATT callbacks look up the CGM and Device Information characteristics, read
 * the feature and status values, and register handlers for measurement packets and the two control
 * points. Each public Observable wraps one blocking request that writes a CRC-suffixed command to
 * a control point and waits for the device's reply, which the library parses into a response
 * class. The integer preference "i3_device_yes" picks the device type: 1 decrypts packets with
 * dataCipher and subscribes to the control points by indication, 2 parses raw packets, and other
 * values produce no parsed records. The callbacks write shared state: the characteristic fields,
 * sessionStartMillis and e2eCrcSupported.
 */
package com.zalrivex.blesdklibrary.service.bg_service.cgm;

import app.ble.BleUuids;
import app.ble.CipherHelper;
import app.ble.callback.BleDeviceCallback;
import app.sdk.core.ble.device.callback.PacketFormatter;
import app.sdk.core.ble.device.callback.RecordFormatter;
import app.model.IndexedRecord;
import app.model.SensorRecord;
import app.util.PrefsUtils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.common.profile.cgm.CGMTypes.CGMFeatures;
import no.nordicsemi.android.ble.common.profile.cgm.CGMTypes.CGMStatus;
import no.nordicsemi.android.ble.common.util.CRC16;
import no.nordicsemi.android.ble.data.DataMerger;
import no.nordicsemi.android.ble.data.DataStream;

import com.zalrivex.blesdklibrary.service.bg_service.model.CgmStatus;
import com.zalrivex.blesdklibrary.service.bg_service.model.MeasurementsInterval;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.CgmDefinedPinResponse;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.CommunicationInterval;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.RecordsCountResponse;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.SendKeyResponse;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.SensorFirmwareCommand;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.SessionStartTime;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.StartCgmCommand;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.TransmitterFirmwareCommand;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.WriteCalibrationCommand;
import com.zalrivex.blesdklibrary.service.bg_service.model.ble.WriteFactoryCalibrationCodeCommand;
import com.zalrivex.blesdklibrary.service.bg_service.toolbox.BatteryManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;

import no.nordicsemi.android.ble.common.callback.RecordAccessControlPointDataCallback;
import no.nordicsemi.android.ble.common.callback.cgm.CGMFeatureDataCallback;
import no.nordicsemi.android.ble.common.callback.cgm.CGMSpecificOpsControlPointDataCallback;
import no.nordicsemi.android.ble.common.callback.cgm.CGMStatusDataCallback;
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.MutableData;
import no.nordicsemi.android.ble.exception.BluetoothDisabledException;
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException;
import no.nordicsemi.android.ble.exception.InvalidRequestException;
import no.nordicsemi.android.ble.exception.RequestFailedException;
import no.nordicsemi.android.log.LogContract;

/**
 * A Battery Service BLE manager for devices that support Continuous Glucose Monitoring BLE transmitter (battery service + cgm service)
 * <ul>
 * <li>Reading and handling notifications regarding battery level</li>
 * <li>Discovering all services and characteristics required by Battery Service specification (and optional ones)</li>
 * <li>Reading CGM readings</li>
 * <li>Observe CGM status</li>
 * </ul>
 */

public class CGMSManager extends BatteryManager<BleDeviceCallback> {
    /**
     * Log tag used when a measurement notification parses to a wrapper that holds no record.
     */
    private static final String TAG = CGMSManager.class.getSimpleName();

    /**
     * Characteristic handles filled in by isRequiredServiceSupported. Each one stays null if the
     * device does not expose it. Only the measurement handle and the two control point handles are
     * required for the device to be accepted.
     */
    private BluetoothGattCharacteristic sessionStartTimeCharacteristic,
            manufacturerNameCharacteristic, modelNumberCharacteristic, serialNumberCharacteristic
            , hardwareRevisionCharacteristic, sensorFirmwareCharacteristic, transmitterFirmwareCharacteristic, cgmFeatureCharacteristic, statusCharacteristic,
            measurementCharacteristic, specificOpsControlPointCharacteristic, recordAccessControlPointCharacteristic;
    /**
     * Raw bytes of each specific ops control point response, pushed before the library parses
     * them. As a PublishSubject it keeps no history, so a subscriber sees only the values emitted
     * after it subscribes.
     */
    public PublishSubject<byte[]> dataSubject = PublishSubject.create();

    /**
     * Parser shared by live measurement notifications and record access transfers. parseReading
     * receives decrypted bytes for device type 1, and parseReadingM2 receives raw bytes for type
     * 2.
     */
    private ReadingParser readingParser = new ReadingParser();

    /**
     * Cleared when a record access operation completes normally or finds no records. The abort
     * path leaves it as it is.
     */
    private boolean recordAccessAborted;
    /**
     * Set from the CGM Feature read in initialize and logged. The command builders take their own
     * useE2ESafe flag, and every caller in this class passes true.
     */
    private boolean e2eCrcSupported;
    /**
     * Estimated session start in epoch milliseconds. It is back-dated from the status read, set to
     * now when request 26 completes, and set to 0 when request 27 completes or when either request
     * fails.
     */
    private long sessionStartMillis;
    /**
     * Decrypts measurement payloads for device type 1, both for live notifications and for records
     * fetched by runRecordAccess.
     */
    private CipherHelper dataCipher;

    public CGMSManager(@NonNull Context context) {
        super(context);
        // The cipher is assigned after super(context) returns. The GATT callbacks only read it
        // when packets arrive.
        dataCipher = new CipherHelper();
    }

    @NonNull
    @Override
    public BatteryManagerCallbacks getGattCallback() {
        // Creates the callbacks on first use and returns the same instance afterwards, so every
        // caller shares one object. The anonymous class writes this manager's fields.
        return managerCallbacks != null ? managerCallbacks : (managerCallbacks = newManagerCallbacks());
    }

    /*
         * BluetoothGatt callbacks
         */
    private BatteryManagerCallbacks managerCallbacks; // no initialiser: set by getGattCallback() during super(context)
    /**
     * Connection hooks bound to this manager. isRequiredServiceSupported decides whether the
     * device is accepted, initialize queues the setup requests, and onServicesInvalidated drops
     * the stale CGM handles.
     */
    private BatteryManagerCallbacks newManagerCallbacks() { return new BatteryManagerCallbacks() {

        @Override
        public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // Handles are looked up only when the CGM service is present. A missing characteristic
            // yields null, which is tolerated for status, feature and session start time.
            BluetoothGattService cgmService = gatt.getService(BleUuids.cgmServiceUuid);
            if (cgmService != null) {
                statusCharacteristic = cgmService.getCharacteristic(BleUuids.cgmStatusUuid);
                sessionStartTimeCharacteristic = cgmService.getCharacteristic(BleUuids.sessionStartTimeUuid);
                cgmFeatureCharacteristic = cgmService.getCharacteristic(BleUuids.cgmFeatureUuid);
                measurementCharacteristic = cgmService.getCharacteristic(BleUuids.cgmMeasurementUuid);
                specificOpsControlPointCharacteristic = cgmService.getCharacteristic(BleUuids.specificOpsControlPointUuid);
                recordAccessControlPointCharacteristic = cgmService.getCharacteristic(BleUuids.recordAccessControlUuid);
            }

            // Device Information characteristics are optional. The firmware and software revision
            // entries back readSensorFirmware and readTransmitterFirmware.
            BluetoothGattService deviceInfoService = gatt.getService(BleUuids.deviceInfoServiceUuid);
            if (deviceInfoService != null) {
                manufacturerNameCharacteristic = deviceInfoService.getCharacteristic(BleUuids.manufacturerNameUuid);
                modelNumberCharacteristic = deviceInfoService.getCharacteristic(BleUuids.modelNumberUuid);
                serialNumberCharacteristic = deviceInfoService.getCharacteristic(BleUuids.serialNumberUuid);
                hardwareRevisionCharacteristic = deviceInfoService.getCharacteristic(BleUuids.hardwareRevisionUuid);
                sensorFirmwareCharacteristic = deviceInfoService.getCharacteristic(BleUuids.firmwareRevisionUuid);
                transmitterFirmwareCharacteristic = deviceInfoService.getCharacteristic(BleUuids.softwareRevisionUuid);
            }
            // The device is accepted only when the measurement, specific ops and record access
            // characteristics all exist, because initialize subscribes to all three and the record
            // helpers write to them.
            return measurementCharacteristic != null
                    && specificOpsControlPointCharacteristic != null && recordAccessControlPointCharacteristic != null;
        }

        @Override
        public void onServicesInvalidated() {
            // Resets five CGM handles. The session start time handle and the Device Information
            // handles are not reset here, so they keep their values until
            // isRequiredServiceSupported assigns them again.
            super.onServicesInvalidated();
            statusCharacteristic = null;
            cgmFeatureCharacteristic = null;
            measurementCharacteristic= null;
            specificOpsControlPointCharacteristic = null;
            recordAccessControlPointCharacteristic = null;
        }

        @Override
        public void initialize() {
            super.initialize();
            // The device type is read once per connection and captured by the handlers below, so a
            // later change to the preference reaches them only at the next initialize. Several
            // request helpers re-read it on every call instead. An unset preference gives 0.
            final int whichDevice = PrefsUtils.getInt(CGMSManager.this.getContext(), "i3_device_yes", 0);
            // Read the current characteristic's value.
            CGMSManager.this.readCharacteristic(cgmFeatureCharacteristic)
                    .with(new CGMFeatureDataCallback() {
                        @Override
                        public void onContinuousGlucoseMonitorFeaturesReceived(@NonNull BluetoothDevice device, @NonNull CGMFeatures features,
                                                                              int featureType, int featureLocation, boolean crcPresent) {
                            // Stores the device's E2E CRC feature bit. The request builders do not
                            // consult it.
                            e2eCrcSupported = features.e2eCrcSupported;
                            CGMSManager.this.log(LogContract.Log.Level.APPLICATION, "E2E CRC feature " + (e2eCrcSupported ? "supported" : "not supported"));
                        }
                    })
                    .fail((device, status) -> CGMSManager.this.log(Log.WARN, "Could not read CGM Feature characteristic"))
                    .enqueue();
            // Requests run in queue order, so this status read follows the feature read and both
            // finish before the enable requests queued further down.
            CGMSManager.this.readCharacteristic(statusCharacteristic)
                    .with(new CGMStatusDataCallback() {
                        @Override
                        public void onContinuousGlucoseMonitorStatusChanged(@NonNull BluetoothDevice device, @NonNull CGMStatus status,
                                                                           int minutesSinceStart, boolean crcPresent) {
                            if (!status.sessionStopped) {
                                // Back-dates the start from the elapsed minutes: for 90 minutes
                                // this is now minus 5,400,000 ms. The long literal keeps the
                                // product in long arithmetic. A stopped session leaves the field
                                // unchanged.
                                sessionStartMillis = System.currentTimeMillis() - minutesSinceStart * 60000L;
                                CGMSManager.this.log(LogContract.Log.Level.APPLICATION, "Session already started");
                            }
                        }
                    })
                    .fail((device, status) -> CGMSManager.this.log(Log.WARN, "Could not read CGM Status characteristic"))
                    .enqueue();

            // Set data notification callbacks and enable notification
            CGMSManager.this.setNotificationCallback(measurementCharacteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                    // Parsing follows the device type captured above. Type 1 decrypts first, type
                    // 2 parses the raw bytes, and any other type leaves record null, so the packet
                    // is dropped silently.
                    IndexedRecord record = null;
                    if (whichDevice == 1) {
                        Data tempData = new Data(dataCipher.decrypt(data.getValue()));
                        record = readingParser.parseReading(tempData, CGMSManager.this.getContext());
                    } else if (whichDevice == 2) {
                        record = readingParser.parseReadingM2(data, CGMSManager.this.getContext());
                    }
                    if (record != null) {
                        if (record.getRecord() != null) {
                            // Live notifications forward only records whose active flag is false.
                            // runRecordAccess emits the other set, records with active true.
                            if (!record.getRecord().active) {
                                CGMSManager.this.mCallbacks.onDataReceived(device, record.getRecord());
                            }
                        } else {
                            Log.w(TAG, "invalid reading received");
                        }
                    }
                }
            });

            // Type 1 subscribes to this control point by indication, while other types use the
            // notification variant below. Both handlers update sessionStartMillis the same way for
            // requests 26 and 27.
            if (whichDevice == 1) {
                CGMSManager.this.setIndicationCallback(specificOpsControlPointCharacteristic).with(new CGMSpecificOpsControlPointDataCallback() {
                    @Override
                    public void onCGMSpecificOpsOperationCompleted(@NonNull BluetoothDevice device, int requestCode, boolean isAborted) {
                        // Only requests 26 and 27 change session state. Other completed requests
                        // fall through the switch with no effect.
                        switch (requestCode) {
                            case 26:
                                sessionStartMillis = System.currentTimeMillis();

                                break;
                            case 27:
                                sessionStartMillis = 0;

                                break;
                        }
                    }

                    @Override
                    public void onCGMSpecificOpsOperationError(@NonNull BluetoothDevice device, int requestCode, int errorCode, boolean isAborted) {
                        // A failure of either request zeroes the start time, so later readers see
                        // no running session.
                        switch (requestCode) {
                            case 26:
                            case 27:
                                sessionStartMillis = 0;

                                break;
                        }
                    }

                    @Override
                    public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                        CGMSManager.this.log(LogContract.Log.Level.APPLICATION, "\"" + PacketFormatter.format(data) + "\" received");
                        // The raw bytes reach dataSubject before super.onDataReceived parses them
                        // and calls the completion, error or CRC hooks. Subscribers therefore see
                        // every response, including those that fail the CRC check.
                        dataSubject.onNext(data.getValue());
                        super.onDataReceived(device, data);
                    }

                    @Override
                    public void onCGMSpecificOpsResponseReceivedWithCrcError(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                        // A CRC mismatch is only logged, and sessionStartMillis keeps its previous
                        // value.
                        CGMSManager.this.log(Log.ERROR, "Request failed: CRC error");
                    }
                });
            } else {
                // Notification-based subscription for device types other than 1, with the same
                // session bookkeeping as the indication handler.
                CGMSManager.this.setNotificationCallback(specificOpsControlPointCharacteristic)
                        .with(new CGMSpecificOpsControlPointDataCallback() {
                            @Override
                            public void onCGMSpecificOpsOperationCompleted(@NonNull BluetoothDevice device, int requestCode, boolean isAborted) {
                                switch (requestCode) {
                                    case 26:
                                        sessionStartMillis = System.currentTimeMillis();

                                        break;
                                    case 27:
                                        sessionStartMillis = 0;

                                        break;
                                }
                            }

                            @Override
                            public void onCGMSpecificOpsOperationError(@NonNull BluetoothDevice device, int requestCode, int errorCode, boolean isAborted) {
                                switch (requestCode) {
                                    case 26:
                                        if (errorCode == 4) {
                                            System.err.println("");
                                        }
                                        // Every error on request 26 ends by zeroing the start
                                        // time, whatever the error code.
                                        sessionStartMillis = 0;

                                        break;
                                    case 27:
                                        sessionStartMillis = 0;

                                        break;
                                }
                            }

                            @Override
                            public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                                CGMSManager.this.log(LogContract.Log.Level.APPLICATION, "\"" + PacketFormatter.format(data) + "\" received");
                                // Same ordering as the indication handler: the raw bytes are
                                // published first, then parsed.
                                dataSubject.onNext(data.getValue());
                                super.onDataReceived(device, data);
                            }

                            @Override
                            public void onCGMSpecificOpsResponseReceivedWithCrcError(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                                CGMSManager.this.log(Log.ERROR, "Request failed: CRC error");
                            }
                        });
            }


            // Record access responses are handled the same way for both subscription kinds. The
            // record count hook is empty because readRecordsCount awaits and parses the count
            // itself.
            if (whichDevice == 1) {
                CGMSManager.this.setIndicationCallback(recordAccessControlPointCharacteristic).with(new RecordAccessControlPointDataCallback() {
                    @Override
                    public void onNumberOfRecordsReceived(@NonNull BluetoothDevice device, int recordsNumber) {
                    }

                    @Override
                    public void onRecordAccessOperationCompleted(@NonNull BluetoothDevice device, int opCode) {
                        // op code 3: abort operation
                        if (opCode == 3) {
                            // An abort is reported without clearing recordAccessAborted, unlike
                            // the two completion paths.
                            CGMSManager.this.mCallbacks.onOperationAborted(device);
                        } else {
                            recordAccessAborted = false;
                            CGMSManager.this.mCallbacks.onOperationCompleted(device);
                        }
                    }

                    @Override
                    public void onRecordAccessOperationCompletedWithNoRecordsFound(@NonNull BluetoothDevice device, int opCode) {
                        // A response reporting no matching records still counts as a completed
                        // operation for the callback.
                        recordAccessAborted = false;
                        CGMSManager.this.mCallbacks.onOperationCompleted(device);
                    }

                    @Override
                    public void onRecordAccessOperationError(@NonNull BluetoothDevice device, int requestCode, int errorCode) {
                        CGMSManager.this.log(Log.WARN, "Record Access operation failed (error " + errorCode + ")");
                        // error 2: op code not supported
                        if (errorCode == 2) {
                            CGMSManager.this.mCallbacks.onOperationNotSupported(device);
                        } else {
                            // Every error code other than 2 is reported as a generic failure.
                            CGMSManager.this.mCallbacks.onOperationFailed(device);
                        }
                    }

                    @Override
                    public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                        CGMSManager.this.log(LogContract.Log.Level.APPLICATION, "\"" + RecordFormatter.format(data) + "\" received");
                        // super.onDataReceived decodes the response and dispatches it to the hooks
                        // above.
                        super.onDataReceived(device, data);
                    }
                });
            } else {
                // Same dispatch as the indication variant, subscribed through notifications for
                // device types other than 1.
                CGMSManager.this.setNotificationCallback(recordAccessControlPointCharacteristic).with(new RecordAccessControlPointDataCallback() {
                    @Override
                    public void onNumberOfRecordsReceived(@NonNull BluetoothDevice device, int recordsNumber) {
                    }

                    @Override
                    public void onRecordAccessOperationCompleted(@NonNull BluetoothDevice device, int opCode) {
                        // op code 3: abort operation
                        if (opCode == 3) {
                            CGMSManager.this.mCallbacks.onOperationAborted(device);
                        } else {
                            recordAccessAborted = false;
                            CGMSManager.this.mCallbacks.onOperationCompleted(device);
                        }
                    }

                    @Override
                    public void onRecordAccessOperationCompletedWithNoRecordsFound(@NonNull BluetoothDevice device, int opCode) {
                        recordAccessAborted = false;
                        CGMSManager.this.mCallbacks.onOperationCompleted(device);
                    }

                    @Override
                    public void onRecordAccessOperationError(@NonNull BluetoothDevice device, int requestCode, int errorCode) {
                        CGMSManager.this.log(Log.WARN, "Record Access operation failed (error " + errorCode + ")");
                        // error 2: op code not supported
                        if (errorCode == 2) {
                            CGMSManager.this.mCallbacks.onOperationNotSupported(device);
                        } else {
                            CGMSManager.this.mCallbacks.onOperationFailed(device);
                        }
                    }

                    @Override
                    public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                        CGMSManager.this.log(LogContract.Log.Level.APPLICATION, "\"" + RecordFormatter.format(data) + "\" received");
                        super.onDataReceived(device, data);
                    }
                });
            }

            // Enable callbacks
            if (whichDevice == 1) {
                // Device type 1 enables the two control points through enableIndications and logs failures. Other
                // devices enable all three through enableNotifications.
                CGMSManager.this.enableNotifications(measurementCharacteristic)
                        .fail((device, status) -> CGMSManager.this.log(Log.WARN, "Failed to enable Continuous Glucose Measurement notifications (" + status + ")"))
                        .enqueue();
                CGMSManager.this.enableIndications(specificOpsControlPointCharacteristic)
                        .fail((device, status) -> CGMSManager.this.log(Log.WARN, "Failed to enable CGM Specific Ops Control Point indications notifications (" + status + ")"))
                        .enqueue();
                CGMSManager.this.enableIndications(recordAccessControlPointCharacteristic)
                        .fail((device, status) -> CGMSManager.this.log(Log.WARN, "Failed to enabled Record Access Control Point indications (error " + status + ")"))
                        .enqueue();
            } else {
                // Failures are ignored for these devices
                CGMSManager.this.enableNotifications(measurementCharacteristic)
                        .fail((device, status) -> {
                        })
                        .enqueue();
                CGMSManager.this.enableNotifications(specificOpsControlPointCharacteristic)
                        .fail((device, status) -> {
                        })
                        .enqueue();
                CGMSManager.this.enableNotifications(recordAccessControlPointCharacteristic)
                        .fail((device, status) -> {
                        })
                        .enqueue();
            }
        }
    }; }


    /**
     * Reverses the order of hex characters in a string in pairs of 2.
     * For example: <code>reverseCharacterPairs("abcdef")</code> returns "efcdab".
     *
     * @param input the string to reverse
     * @return the string with the order of characters reversed
     */
    public static String reverseCharacterPairs(String input) {
        // Swaps two-character groups from both ends inward. For "0096" the single pass swaps "00"
        // and "96", giving "9600". With an even length the order of all pairs is reversed, and a
        // middle pair at the loop's last step is swapped with itself. In an odd-length string the
        // middle character stays in place and the pairs no longer line up with bytes.
        final char[] chars = input.toCharArray();
        final int length = chars.length;
        final int half = length / 2;
        for (int i = 0; i < half; i += 2) {
            int i2 = i + 1;
            final char tmp1 = chars[i];
            final char tmp2 = chars[i2];
            chars[i] = chars[length - i - 2];
            chars[i2] = chars[length - i - 1];
            chars[length - i - 2] = tmp1;
            chars[length - i - 1] = tmp2;
        }
        return new String(chars);
    }

    /**
     * Encodes the given 16 bit integer as a 2 byte array with the low byte first.
     *
     * @param value the value to encode
     * @return the value in correct Byte Order
     */
    public static byte[] encodeUint16(final int value) {
        // Only values from 0 to 65535 format to exactly four hex digits. A larger value such as
        // 0x12345 formats to five digits, and a negative int formats to eight. In those cases the
        // two substrings below read the first four characters after reversal.
        final byte[] data = new byte[2];
        final String hexString = reverseCharacterPairs(String.format("%04X", value)); // e.g. 150 -> 0096 and results in 96 00
        // Each two-digit substring is parsed as hex and narrowed to a byte, so 0x96 becomes the
        // signed byte -106 with the same bit pattern.
        data[0] = (byte) (Integer.parseInt(hexString.substring(0, 2), 16));
        data[1] = (byte) (Integer.parseInt(hexString.substring(2, 4), 16));
        return data;
    }


    /**
     * Reads the CGM status characteristic.
     *
     * @return CGM status object.
     */
    private CgmStatus readCgmStatus() throws BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Blocks until the read finishes and the library parses the value into CgmStatus. A failed
        // or rejected request surfaces as one of the declared exceptions.
        return readCharacteristic(statusCharacteristic).await(CgmStatus.class);
    }

    /**
     * Reads setting requesting data communication interval of the device (opCode = 2).
     *
     * @return Communication Interval object.
     * @see CommunicationInterval
     */
    private CommunicationInterval readCommunicationInterval() throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Builds a four-byte frame: op code 2 as a 16-bit field followed by the CRC. It then
        // writes the frame and waits for the indication the write triggers. This method always
        // waits for an indication, whatever the device type.
        final Data data = buildSingleValueData(2, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);
        // trigger ties the write to the wait, so the listener is in place before the command is
        // sent and a fast reply is not missed.
        return waitForIndication(specificOpsControlPointCharacteristic)
                .trigger(request)
                .await(CommunicationInterval.class);
    }

    /**
     * Reads setting requesting measurements interval of the device (opCode = 41570).
     *
     * @return Measurement Interval object.
     * @see MeasurementsInterval
     */
    private MeasurementsInterval readMeasurementsInterval() throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // 41570 is 0xA262, so the frame begins 62 A2 before the CRC. The reply is awaited as an
        // indication, as in readCommunicationInterval.
        final Data data = buildSingleValueData(41570, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);
        return waitForIndication(specificOpsControlPointCharacteristic)
                .trigger(request)
                .await(MeasurementsInterval.class);
    }


    /**
     * Reads sensor firmware version.
     *
     * @return sensor firmware command.
     */
    private SensorFirmwareCommand readSensorFirmware() throws BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Reads the Device Information firmware revision characteristic into
        // SensorFirmwareCommand. The Observable wrapper replaces any failure with an empty default
        // object.
        return readCharacteristic(sensorFirmwareCharacteristic).await(SensorFirmwareCommand.class);
    }

    /**
     * Reads session start time.
     *
     * @return session start time.
     */
    private SessionStartTime readSessionStartTime() throws BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // A plain characteristic read; no control point command is sent first.
        return readCharacteristic(sessionStartTimeCharacteristic).await(SessionStartTime.class);
    }

    /**
     * Read transmitter firmware characteristic.
     *
     * @return transmitter firmware command.
     */
    private TransmitterFirmwareCommand readTransmitterFirmware() throws BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Backed by the Device Information software revision characteristic, which is looked up
        // during service discovery.
        return readCharacteristic(transmitterFirmwareCharacteristic).await(TransmitterFirmwareCommand.class);
    }

    /**
     * Reads sensor CGM defined pin .
     *
     * @return CGM defined pin command.
     */
    private CgmDefinedPinResponse readCgmDefinedPin() throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // buildSingleValueCommandData produces the same four-byte layout as buildSingleValueData:
        // a 16-bit op code and then the CRC.
        final Data data = buildSingleValueCommandData(42082, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);
        return waitForIndication(specificOpsControlPointCharacteristic)
                .trigger(request)
                .await(CgmDefinedPinResponse.class);
    }

    /**
     * Sends op code 257.
     *
     * @return Start CGM object on success.
     * @see StartCgmCommand
     */
    private StartCgmCommand requestSessionStart() throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // 257 is 0x0101, so both op code bytes are 01. The reply is always awaited as an
        // indication, unlike requestSessionStop, which checks the device type.
        final Data data = buildSingleValueData(257, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);
        return waitForIndication(specificOpsControlPointCharacteristic)
                .trigger(request)
                .await(StartCgmCommand.class);
    }

    /**
     * Requests CGM start (op code 25084, value 768).
     *
     * @return start Cgm command.
     */
    private StartCgmCommand requestStartCgm() throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // The op code and the value 768 (0x0300) are each written as 16-bit fields, giving a
        // six-byte frame: op code, 00 03, then the CRC.
        final Data data = buildCalibrationData(25084, 768, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);
        return waitForIndication(specificOpsControlPointCharacteristic)
                .trigger(request)
                .await(StartCgmCommand.class);
    }

    /**
     * Sends op code 27.
     *
     * @return start Cgm command.
     */
    private StartCgmCommand requestSessionStop() throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // The frame is 27 as a 16-bit op code followed by the CRC, four bytes in all.
        final Data data = buildSingleValueData(27, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);
        // The preference is re-read on every call. Device type 1 waits through waitForIndication, all others
        // through waitForNotification.
        if (PrefsUtils.getInt(getContext(), "i3_device_yes", 0) == 1) {
            return waitForIndication(specificOpsControlPointCharacteristic)
                    .trigger(request)
                    .await(StartCgmCommand.class);
        } else {
            return waitForNotification(specificOpsControlPointCharacteristic)
                    .trigger(request)
                    .await(StartCgmCommand.class);
        }
    }

    /**
     * Sends a key.
     *
     * @param transmitterId the key bytes
     * @return send key response.
     */
    private SendKeyResponse sendKey(byte[] transmitterId) throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // The key bytes are copied into a buffer two bytes longer, and the CRC fills the tail, so
        // an n-byte key becomes an n+2-byte frame. A null array throws before anything is written.
        final Data data = buildDataFromBytes(transmitterId, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);

        // The device type is re-read here as in requestSessionStop. It chooses whether the reply
        // is awaited as an indication or a notification.
        if (PrefsUtils.getInt(getContext(), "i3_device_yes", 0) == 1) {
            return waitForIndication(specificOpsControlPointCharacteristic)
                    .trigger(request)
                    .await(SendKeyResponse.class);
        } else {
            return waitForNotification(specificOpsControlPointCharacteristic)
                    .trigger(request)
                    .await(SendKeyResponse.class);
        }
    }

    private SessionStartTime writeSessionStartTime(int year, int month, int day, int hour, int minute, int second, int zoneSeconds)
            throws BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Builds the 13-byte session start frame from the separate date fields.
        final Data data = buildSessionStartCommandData(year, month, day, hour, minute, second, zoneSeconds, true);
        // Waits only for the write to complete, not for a control point reply. It then reads the
        // session start time characteristic back, so the caller receives the value the device
        // stored.
        writeCharacteristic(specificOpsControlPointCharacteristic, data).await();
        return readCharacteristic(sessionStartTimeCharacteristic).await(SessionStartTime.class);
    }

    private WriteCalibrationCommand writeCalibration(int calibration, int calibrationExtended)
            throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Reuses the session start layout with op code 4. calibration fills the 16-bit field at
        // offset 1 and calibrationExtended the 16-bit field at offset 8. All other fields are
        // zero, giving 13 bytes with the CRC.
        final Data data = buildSessionStartData(4, calibration, 0, 0, 0, calibrationExtended, 0, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);

        if (PrefsUtils.getInt(getContext(), "i3_device_yes", 0) == 1) {
            return waitForIndication(specificOpsControlPointCharacteristic)
                    .trigger(request)
                    .await(WriteCalibrationCommand.class);
        } else {
            return waitForNotification(specificOpsControlPointCharacteristic)
                    .trigger(request)
                    .await(WriteCalibrationCommand.class);
        }
    }

    private void runRecordAccess(
            final int oldestCode, final int newestCode, final int whichDevice, final ObservableEmitter emitter
    ) throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Asks the device for the stored records between the two codes. The records arrive as
        // notifications on the measurement characteristic, not on the record access control point.
        final WriteRequest request = writeCharacteristic(recordAccessControlPointCharacteristic, RecordAccessControlPointData.reportStoredRecordsFromRange(oldestCode, newestCode));

        // Wait for measurement notifications until the newest record arrives
        waitForNotification(measurementCharacteristic)
                .trigger(request)
                .with(new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                        // Runs once the merger reports completion, so the stream completes after
                        // the last wanted record. If the wait fails or times out, await throws
                        // instead, and Observable.create passes that exception to the subscriber
                        // as onError.
                        emitter.onComplete();
                    }
                })
                .merge(new DataMerger() {
                    @Override
                    public boolean merge(@NonNull DataStream notification, @Nullable byte[] response, int offset) {
                        // response holds the latest packet. The merged stream is never written,
                        // because records go straight to the emitter as they arrive.
                        IndexedRecord specRecord = null;
                        if (whichDevice == 1) {
                            Data tempData = new Data(dataCipher.decrypt(response));
                            specRecord = readingParser.parseReading(tempData, CGMSManager.this.getContext());
                        } else if (whichDevice == 2) {
                            Data tempData = new Data(response);
                            specRecord = readingParser.parseReadingM2(tempData, CGMSManager.this.getContext());
                        }
                        // A packet that cannot be parsed, or that carries a non-zero index, ends
                        // the transfer at once. A device type other than 1 or 2 therefore
                        // completes without emitting anything.
                        if (specRecord == null || specRecord.getIndex() != 0) {
                            return true;
                        }
                        // A wrapper with no record is skipped, and waiting continues for the next
                        // packet.
                        if (specRecord.getRecord() == null) {
                            return false;
                        }
                        if (specRecord.getRecord().active) {
                            emitter.onNext(specRecord.getRecord());
                        }
                        // The transfer finishes only on the record whose code equals newestCode.
                        // Otherwise the timeout ends it: 5000 ms plus 500 ms per code step, so
                        // codes 1 to 20 give 5000 + 19 × 500 = 14,500 ms.
                        return specRecord.getRecord().code == newestCode;
                    }
                }).timeout(5000 + (newestCode - oldestCode) * 500).await();
    }

    /**
     * This always waits through waitForNotification, whatever the device type.
     */
    private WriteFactoryCalibrationCodeCommand writeFactoryCalibrationCode(int calibration)
            throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
        // Op code 29 as a 16-bit field, then the calibration value through encodeUint16, then the
        // CRC: six bytes in all.
        final Data data = buildCalibrationCommandData(29, calibration, true);
        final WriteRequest request = writeCharacteristic(specificOpsControlPointCharacteristic, data);
        return waitForNotification(specificOpsControlPointCharacteristic)
                .trigger(request)
                .await(WriteFactoryCalibrationCodeCommand.class);
    }


    /**
     * Builds a data object for a calibration command value.
     *
     * @return the request data
     */
    public final Data buildSessionStartData(int opCode, int year, int month, int day, int hour, int minute, int second, boolean useE2ESafe) {
        // Layout of the 11 payload bytes: a one-byte op code at 0, 16-bit fields at 1, 3, 6 and 8,
        // and single bytes at 5 and 10. With the CRC the frame is 13 bytes, and the CRC occupies
        // offsets 11 and 12.
        final int size = 11 + (useE2ESafe ? 2 : 0);
        final MutableData data = new MutableData(new byte[size]);

        /* 0 */
        data.setValue(opCode, Data.FORMAT_UINT8, 0x00);

        /* 1 */
        data.setValue(year, Data.FORMAT_UINT16, 1);

        /* 3 */
        data.setValue(month, Data.FORMAT_UINT16, 3);

        /* 5 */
        data.setValue(day, Data.FORMAT_UINT8, 5);

        /* 6 */
        data.setValue(hour, Data.FORMAT_UINT16, 6);

        /* 8 */
        data.setValue(minute, Data.FORMAT_UINT16, 8);

        /* 10 */
        data.setValue(second, Data.FORMAT_UINT8, 10);

        // E2E-safe uses 2 bytes for a CRC
        return appendCrcIfNeeded(data, useE2ESafe);
    }


    /**
     * Builds a data object for CGM Session Start Time command value.
     *
     * @return the request data
     */
    public final Data buildSessionStartCommandData(int year, int month, int day, int hour, int minute, int second, int zoneSeconds, boolean useE2ESafe) {
        // The fixed op code 64097 fills offsets 0 and 1, and the year fills 2 and 3. Month, day,
        // hour, minute, second and zoneSeconds take one byte each at offsets 4 to 9. Offset 10 is
        // written as zero, and the CRC then takes 11 and 12.
        final int size = 11 + (useE2ESafe ? 2 : 0);

        final MutableData data = new MutableData(new byte[size]);

        /* 0 */
        data.setValue(64097, Data.FORMAT_UINT16, 0x00);

        /* 2 */
        data.setValue(year, Data.FORMAT_UINT16, 2);

        /* 4 */
        data.setValue(month, Data.FORMAT_UINT8, 4);

        /* 5 */
        data.setValue(day, Data.FORMAT_UINT8, 5);

        /* 6 */
        data.setValue(hour, Data.FORMAT_UINT8, 6);

        /* 7 */
        data.setValue(minute, Data.FORMAT_UINT8, 7);

        /* 8 */
        data.setValue(second, Data.FORMAT_UINT8, 8);

        /* 9 */
        data.setValue(zoneSeconds, Data.FORMAT_UINT8, 9);

        /* 10 */
        data.setValue(0, Data.FORMAT_UINT8, 10);

        // E2E-safe uses 2 bytes for a CRC
        return appendCrcIfNeeded(data, useE2ESafe);
    }

    public final Data buildCalibrationCommandData(int opCode, int value, boolean useE2ESafe) {
        // Four payload bytes plus the optional two-byte CRC.
        final int size = 4 + (useE2ESafe ? 2 : 0);

        final MutableData data = new MutableData(new byte[size]);

        /* 0 */
        data.setValue(opCode, Data.FORMAT_UINT16, 0x00);

        /* 2 */
        final byte[] bytes = encodeUint16(value);
        // The value goes through encodeUint16 first. Its two bytes are then written starting at
        // offsets 2 and 3, and appendCrcIfNeeded fills the last two bytes afterwards.
        data.setValue(bytes[0], Data.FORMAT_UINT16, 2);
        data.setValue(bytes[1], Data.FORMAT_UINT16, 3);

        return appendCrcIfNeeded(data, useE2ESafe);
    }

    public final Data buildSingleValueCommandData(int opCode, boolean useE2ESafe) {

        // A two-byte op code plus the optional CRC; with the CRC the frame is four bytes.
        final int size = 2 + (useE2ESafe ? 2 : 0);

        final MutableData data = new MutableData(new byte[size]);

        /* 0 */
        data.setValue(opCode, Data.FORMAT_UINT16, 0x00);

        return appendCrcIfNeeded(data, useE2ESafe);
    }

    public final Data buildCalibrationData(int opCode, int value, boolean useE2ESafe) {

        // The op code and the value are both 16-bit fields, at offsets 0 and 2.
        final int size = 4 + (useE2ESafe ? 2 : 0);

        final MutableData data = new MutableData(new byte[size]);

        /* 0 */
        data.setValue(opCode, Data.FORMAT_UINT16, 0x00);

        /* 2 */
        data.setValue(value, Data.FORMAT_UINT16, 2);

        return appendCrcIfNeeded(data, useE2ESafe);
    }

    public final Data buildSingleValueData(int opCode, boolean useE2ESafe) {

        // The op code fills offsets 0 and 1, and the CRC follows when requested.
        final int size = 2 + (useE2ESafe ? 2 : 0);

        final MutableData data = new MutableData(new byte[size]);

        /* 0 */
        data.setValue(opCode, Data.FORMAT_UINT16, 0x00);

        return appendCrcIfNeeded(data, useE2ESafe);
    }


    public final Data appendCrcIfNeeded(final MutableData data, boolean useE2ESafe) {
        // Each builder sizes its buffer with two spare trailing bytes, and the CRC covers
        // everything before them. For a four-byte frame the CRC is taken over bytes 0 and 1 and
        // written into bytes 2 and 3. With useE2ESafe false the data is returned unchanged.
        if (useE2ESafe) {
            final int size = data.size();
            final int crc = CRC16.MCRF4XX(data.getValue(), 0, size - 2);
            data.setValue(crc, Data.FORMAT_UINT16, size - 2);
        }

        return data;
    }

    public final Data buildDataFromBytes(final byte[] bytes, boolean useE2ESafe) {

        // Copies the input into a new, longer array, so the caller's array is left unchanged. The
        // two zero bytes at the end are then overwritten by appendCrcIfNeeded.
        final int size = bytes.length + (useE2ESafe ? 2 : 0);

        byte[] dataBytes = new byte[size];
        System.arraycopy(bytes, 0, dataBytes, 0, bytes.length);
        final MutableData data = new MutableData(dataBytes);

        return appendCrcIfNeeded(data, useE2ESafe);
    }


    /**
     * Reads records from a device and return them as an Observable stream.
     *
     * @param oldestCode the oldest sample to read
     * @param newestCode the newest sample to read
     * @return the readings
     */
    public Observable<SensorRecord> observeRecordAccess(final int oldestCode, final int newestCode) {
        // The device type is read when this Observable is built, not when it is subscribed.
        final int whichDevice = PrefsUtils.getInt(getContext(), "i3_device_yes", 0);
        // runRecordAccess blocks inside create, and subscribeOn moves that blocking wait to the io
        // scheduler. Each subscription starts a new transfer.
        return Observable.<SensorRecord>create(emitter -> runRecordAccess(oldestCode, newestCode, whichDevice, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                    }
                });
    }

    /**
     * Sends op code 257.
     *
     * @return an Observable with Start CGM command response as value
     */
    public Observable<StartCgmCommand> requestSessionStartObservable() {
        // fromCallable defers the request until subscription and runs it on the subscribing
        // thread, because no scheduler is applied here. Each subscription sends the command again.
        return Observable.fromCallable(() -> requestSessionStart());
    }

    /**
     * Sends op code 27.
     *
     * @return an Observable with Start CGM command response as value
     */
    public Observable<StartCgmCommand> requestSessionStopObservable() {
        // Deferred like requestSessionStartObservable. The reply channel depends on the device
        // type read when the request runs.
        return Observable.fromCallable(() -> requestSessionStop());
    }

    public Observable<RecordsCountResponse> readRecordsCount() {
        return Observable.fromCallable(new Callable<RecordsCountResponse>() {
            @Override
            public RecordsCountResponse call() throws InterruptedException, BluetoothDisabledException, DeviceDisconnectedException, InvalidRequestException, RequestFailedException {
                // Sends the two raw bytes 3, 0 without a CRC and waits for the control point reply
                // before asking for the count. 3 is the op code that the record access callback
                // reports as an abort.
                final WriteRequest request = writeCharacteristic(recordAccessControlPointCharacteristic, new byte[] {3, 0});
                if (PrefsUtils.getInt(getContext(), "i3_device_yes", 0) == 1) {
                    waitForIndication(recordAccessControlPointCharacteristic)
                            .trigger(request)
                            .await();
                    // Only the second reply is parsed, into RecordsCountResponse; the first
                    // reply's content is discarded.
                    final WriteRequest countRequest = writeCharacteristic(recordAccessControlPointCharacteristic, RecordAccessControlPointData.reportNumberOfAllStoredRecords());
                    return waitForIndication(recordAccessControlPointCharacteristic)
                            .trigger(countRequest)
                            .await(RecordsCountResponse.class);
                } else {
                    // The same two steps for other device types, waiting for notifications instead
                    // of indications.
                    waitForNotification(recordAccessControlPointCharacteristic)
                            .trigger(request)
                            .await();
                    final WriteRequest countRequest = writeCharacteristic(recordAccessControlPointCharacteristic, RecordAccessControlPointData.reportNumberOfAllStoredRecords());
                    return waitForNotification(recordAccessControlPointCharacteristic)
                            .trigger(countRequest)
                            .await(RecordsCountResponse.class);
                }
            }
        });
    }

    /**
     * Read CGM status.
     *
     * @return an Observable with CGM status object as value
     */
    public Observable<CgmStatus> readCgmStatusObservable() {
        // Errors reach the subscriber, unlike the firmware readers, which substitute a default
        // object.
        return Observable.fromCallable(() -> readCgmStatus());
    }

    /**
     * Read CGM communication interval.
     *
     * @return an Observable with Communication interval as value
     * @see CommunicationInterval
     */
    public Observable<CommunicationInterval> readCommunicationIntervalObservable() {
        // Each subscription writes op code 2 and waits for the indication reply.
        return Observable.fromCallable(() -> readCommunicationInterval());
    }


    /**
     * Read CGM measurements interval.
     *
     * @return an Observable with Measurements interval as value
     * @see MeasurementsInterval
     */
    public Observable<MeasurementsInterval> readMeasurementsIntervalObservable() {
        return Observable.fromCallable(() -> readMeasurementsInterval());
    }


    /**
     * Read sensor firmware value.
     *
     * @return an Observable with sensor firmware value
     */
    public Observable<SensorFirmwareCommand> readSensorFirmwareObservable() {
        // Any read failure is replaced by a newly constructed SensorFirmwareCommand, so
        // subscribers receive one item instead of an error.
        return Observable.fromCallable(() -> readSensorFirmware())
                .onErrorResumeNext(Observable.just(new SensorFirmwareCommand()))
                .onErrorReturnItem(new SensorFirmwareCommand());
    }

    /**
     * Read session's start time.
     *
     * @return an Observable with session start time value
     */
    public Observable<SessionStartTime> readSessionStartTimeObservable() {
        return Observable.fromCallable(() -> readSessionStartTime());
    }

    /**
     * Read transmitter firmware value.
     *
     * @return an Observable with transmitter firmware value
     */
    public Observable<TransmitterFirmwareCommand> readTransmitterFirmwareObservable() {
        // Failures become a default TransmitterFirmwareCommand, as in
        // readSensorFirmwareObservable.
        return Observable.fromCallable(() -> readTransmitterFirmware())
                .onErrorResumeNext(Observable.just(new TransmitterFirmwareCommand()))
                .onErrorReturnItem(new TransmitterFirmwareCommand());
    }

    /**
     * Read CGM defined pin .
     *
     * @return an Observable with CGM defined pin value
     */
    public Observable<CgmDefinedPinResponse> readCgmDefinedPinObservable() {
        // Each subscription writes the fixed command frame and waits for the indication reply.
        return Observable.fromCallable(() -> readCgmDefinedPin());
    }

    /**
     * Start CGM observable and returns value.
     *
     * @return an Observable with StartCgmCommand value
     */
    public Observable<StartCgmCommand> observeCgmStart() {
        // Each subscription sends the six-byte frame built by requestStartCgm.
        return Observable.fromCallable(() -> requestStartCgm());
    }

    /**
     * Sends a key.
     *
     * @param transmitterId the key bytes
     * @return an Observable with the send key response.
     */
    public Observable<SendKeyResponse> observeSendKey(byte[] transmitterId) {
        // The lambda holds the caller's array until subscription, and buildDataFromBytes copies it
        // only when the request is built. Changes made to the array before subscribing are
        // therefore sent.
        return Observable.fromCallable(() -> sendKey(transmitterId));
    }

    /**
     * Write Session Start Time.
     *
     * @return an Observable with SessionStartTime value
     */
    public Observable<SessionStartTime> observeSessionStartTime(int year, int month, int day, int hour, int minute, int second, int zoneSeconds) {
        // Each subscription writes the command and then reads the characteristic back.
        return Observable.fromCallable(() -> writeSessionStartTime(year, month, day, hour, minute, second, zoneSeconds));
    }

    /**
     * Write calibration to the device.
     *
     * @param calibration         calibration value
     * @param calibrationExtended additional calibration value
     * @return an Observable with writeCalibrationCommand value
     */
    public Observable<WriteCalibrationCommand> observeCalibration(int calibration, int calibrationExtended) {
        // The reply channel is chosen on each call from the device type preference.
        return Observable.fromCallable(() -> writeCalibration(calibration, calibrationExtended));
    }

    /**
     * Write factory calibration to the device.
     *
     * @param calibrationCode factory calibration code
     * @return an Observable with factoryCalibration value
     */
    public Observable<WriteFactoryCalibrationCodeCommand> observeFactoryCalibrationCode(int calibrationCode) {
        // Each subscription writes op code 29 with the code and waits for a notification reply.
        return Observable.fromCallable(() -> writeFactoryCalibrationCode(calibrationCode));
    }
}
