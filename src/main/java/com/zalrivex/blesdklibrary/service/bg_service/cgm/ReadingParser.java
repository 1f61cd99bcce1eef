/*
 * Decodes glucose packets along three paths. onDataReceived, the BLE data callback, takes a 12-bit
 * value from bytes 2 and 3 and hands it to the measurement callback, which does nothing here.
 * parseReading and parseReadingM2 are called directly with a Data and a Context. Each checks byte
 * 0 against the length implied by the flags byte, verifies a trailing CRC16 MCRF4XX when one is
 * present, and returns an IndexedRecord wrapping a SensorRecord, or index 0 with null when the
 * packet is rejected. parseReading scales the value by the stored transmitter software version,
 * while parseReadingM2 divides by 100 and reports two marker bytes through indices 1 and 2.
 */
package com.zalrivex.blesdklibrary.service.bg_service.cgm;

import app.model.IndexedRecord;
import app.model.SensorRecord;
import app.util.PrefsUtils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.ble.common.profile.cgm.CGMTypes.CGMStatus;
import no.nordicsemi.android.ble.common.util.CRC16;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import no.nordicsemi.android.ble.common.callback.cgm.ContinuousGlucoseMeasurementDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Parses incoming packets from Continuous Glucose Monitoring Sensor.
 */
public class ReadingParser extends ContinuousGlucoseMeasurementDataCallback {

    /**
     * Left empty, so values forwarded by onDataReceived stop here unless a subclass overrides this
     * method.
     */
    @Override
    public void onContinuousGlucoseMeasurementReceived(@NonNull final BluetoothDevice device,
                                                       final float glucoseConcentration,
                                                       @Nullable final Float glucoseTrendInformation,
                                                       @Nullable final Float glucoseQualityInformation,
                                                       @Nullable final CGMStatus status,
                                                       final int crcValue,
                                                       final boolean secured) {
    }

    @Override
    public void onContinuousGlucoseMeasurementReceivedWithCrcError(@NonNull final BluetoothDevice device,
                                                                   @NonNull final Data data) {

    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        // Bytes 2 and 3 hold the value, so a shorter packet is invalid.
        if (data.size() < 4) {
            onInvalidDataReceived(device, data);
            return;
        }

        byte sensorQuality = data.getByte(3);
        // Glucose value from the low nibble of byte 3 and byte 2
        byte[] bytes = new byte[]{(byte) (data.getByte(3) & 0x0f), data.getByte(2)};
        // The mask drops the high nibble of byte 3, leaving a 12-bit big-endian value; for
        // example, byte 2 = 0x2C and byte 3 = 0x51 give 0x012C = 300, which becomes 30.0.
        double value = ByteBuffer.wrap(bytes).getShort() / 10.0f;
        // This path decodes only the value, so trend and quality go out as 0, status as null and
        // the CRC as 0, and secured is true for every packet.
        onContinuousGlucoseMeasurementReceived(device, (float) value, 0f, 0f, null, 0, true);
    }

    @Nullable
    public IndexedRecord parseReading(@NonNull Data data, Context context) {
        double glucoseConcentrationUnitPerLitre = 0;

        // An empty packet gives index 0 with a null record, the same result as every rejection
        // below, so callers can't tell why a packet was dropped.
        if (data.size() < 1) { // Flags byte length
            return new IndexedRecord(0, null);
        }

        if (data.size() > 0) {
            // Get packet length
            int length = data.getIntValue(Data.FORMAT_UINT8, 0);

            // Byte 0 gives the total packet length, including itself; fewer than 6 bytes can't
            // hold the fixed header, and a length beyond the buffer would read past the end.
            if (length < 6 || ((0 + length) > data.size())) {
                return new IndexedRecord(0, null);
            }
            // Get Flags core values
            int flags = data.getIntValue(Data.FORMAT_UINT8, 1);

            boolean flagTimeOffSetPresent = ((flags & 0x01) != 0);
            boolean flagE2EcrcPresent = ((flags & 0x02) != 0);


            boolean flagGlucoseConcentrationTypeSampleLocation = ((flags & 0x20) != 0);
            boolean flagStatusAnnunciationWarning = ((flags & 0x40) != 0);
            boolean flagContextInfoFollows = ((flags & 0x80) != 0);

            // The fixed 6 bytes, plus 1 each for sample location, status and context, plus 2 each
            // for the 0x02 field and the time offset; for example, flags 0x03 give 6 + 2 + 2 = 10,
            // so a length of 10 or 12 is accepted.
            int expectedLength = 6 + (flagGlucoseConcentrationTypeSampleLocation ? 1 : 0) +
                    (flagStatusAnnunciationWarning ? 1 : 0) + (flagE2EcrcPresent ? 2 : 0) + (flagContextInfoFollows ? 1 : 0) + (flagTimeOffSetPresent ? 2 : 0);

            if ((length != expectedLength) && (length != (expectedLength + 2))) {
                return new IndexedRecord(0, null);
            }

            // A length two bytes over the expected value means a little-endian CRC follows the
            // fields; it is compared with CRC16 MCRF4XX computed over bytes 0 to expectedLength -
            // 1.
            boolean verifyCRC = length == (expectedLength + 2);

            if (verifyCRC && data.getIntValue(Data.FORMAT_UINT16_LE, (0 + expectedLength)) != CRC16.MCRF4XX(data.getValue(), 0, expectedLength)) {
                return new IndexedRecord(0, null);
            }

            byte[] bytes = new byte[]{(byte) (data.getByte(3) & 0x0f), data.getByte(2)};
            // The same 12-bit value as in onDataReceived, divided by 10 as a double; for example,
            // 300 becomes 30.0.
            glucoseConcentrationUnitPerLitre = ByteBuffer.wrap(bytes).getShort() / 10.0;

            // The version is read from preferences on every call. Any stored version other than
            // "1.0.9" divides the value by 10 again, so 300 ends as 3.0, while an empty or "-"
            // version leaves 30.0.
            String transmitter_software = PrefsUtils.getString(context, "transmitter_software", "");
            if (transmitter_software != null
                    && !transmitter_software.equals("")
                    && !transmitter_software.equals("-")) {
                if (!transmitter_software.equals("1.0.9")) {
                    glucoseConcentrationUnitPerLitre = glucoseConcentrationUnitPerLitre / 10.0f;
                }
            }

            // Bytes 4 and 5, read little-endian, are copied unchanged into record.code.
            int code = data.getIntValue(Data.FORMAT_UINT16_LE, 4);

            // Optional fields start after the fixed 6-byte header
            int offset = 6;
            // These reads only move offset past each present field, in the order sample location,
            // status, context, time offset; that order fixes where the 0x02 field is read.
            if (flagGlucoseConcentrationTypeSampleLocation) {
                int samplelocation = data.getIntValue(Data.FORMAT_UINT8, offset);
                offset++;
            }
            if (flagStatusAnnunciationWarning) {
                int statusAnnunciationWarning = data.getIntValue(Data.FORMAT_UINT8, offset);
                offset++;
            }
            if (flagContextInfoFollows) {
                int contextInfo = data.getIntValue(Data.FORMAT_UINT8, offset);
                offset++;
            }
            if (flagTimeOffSetPresent) {
                data.getFloatValue(Data.FORMAT_SFLOAT, offset);
                offset += 2;
            }

            double trend = 0;
            // The two bytes under flag 0x02 are read as a trend in hundredths, so 0x0096 = 150
            // gives 1.5; without the flag, the trend stays 0.
            if (flagE2EcrcPresent) {
                trend = data.getIntValue(Data.FORMAT_UINT16_LE, offset) / 100.0;
            }

            // The timestamp is the phone's clock at parse time, not a time carried in the packet.
            SensorRecord record = new SensorRecord(System.currentTimeMillis(), glucoseConcentrationUnitPerLitre);

            record.code = code;
            // Bit 6 of the flags byte is the same bit as the 0x40 status flag, so any packet
            // carrying the status field is marked stopped.
            record.stopped = (((data.getByte(1) >> 6) & 0x01) == 1);
            // Flag 0x04 marks a stored record sent for a Record Access request: CGMSManager
            // emits it from observeRecordAccess only, and forwards the others live.
            record.active = ((flags & 0x04) != 0);
            record.trend = trend;
            // Successful parses also use index 0, so only a non-null record marks success.
            return new IndexedRecord(0, record);


        } else {
            return new IndexedRecord(0, null);
        }

    }

    @Nullable
    public IndexedRecord parseReadingM2(@NonNull Data data, Context context) {
        double glucoseConcentrationUnitPerLitre = 0;

        if (data.size() < 1) { // Flags byte length
            return new IndexedRecord(0, null);
        }

        if (data.size() > 0) {
            // Get packet length
            int length = data.getIntValue(Data.FORMAT_UINT8, 0);

            // Byte 0 also serves as a marker. 0xff gives index 1 and 0xaa gives index 2, both
            // without a record and before any length check; any other value except 13 is rejected.
            if (length == 0xff) {
                return new IndexedRecord(1, null);
            } else if (length == 0xaa) {
                return new IndexedRecord(2, null);
            } else if (length != 13) {
                return new IndexedRecord(0, null);
            }
            // With the length fixed at 13, this check only confirms that the buffer holds at least
            // 13 bytes.
            if (length < 6 || ((0 + length) > data.size())) {
                return new IndexedRecord(0, null);
            }
            // Get Flags core values
            int flags = data.getIntValue(Data.FORMAT_UINT8, 1);

            boolean flagTimeOffSetPresent = ((flags & 0x01) != 0);
            boolean flagE2EcrcPresent = ((flags & 0x02) != 0);

            boolean flagGlucoseConcentrationTypeSampleLocation = ((flags & 0x20) != 0);
            boolean flagStatusAnnunciationWarning = ((flags & 0x40) != 0);
            boolean flagContextInfoFollows = ((flags & 0x80) != 0);

            int expectedLength = 6 + (flagGlucoseConcentrationTypeSampleLocation ? 1 : 0) +
                    (flagStatusAnnunciationWarning ? 1 : 0) + (flagE2EcrcPresent ? 2 : 0) + (flagContextInfoFollows ? 1 : 0) + (flagTimeOffSetPresent ? 2 : 0);

            // A length of 13 fits only flag sets whose expected length is 13 or 11; for example,
            // flags 0x23 give 6 + 1 + 2 + 2 = 11, so the last two bytes must be a matching CRC.
            if ((length != expectedLength) && (length != (expectedLength + 2) )) {
                return new IndexedRecord(0, null);
            }

            // As in parseReading, a CRC follows when the length is expectedLength + 2, and a
            // mismatch rejects the packet.
            if (length == (expectedLength + 2) && data.getIntValue(Data.FORMAT_UINT16_LE, expectedLength) != CRC16.MCRF4XX(data.getValue(), 0, expectedLength)) {
                return new IndexedRecord(0, null);
            }

            byte[] bytes = new byte[]{(byte) (data.getByte(3) & 0x0f), data.getByte(2)};
            // Unlike parseReading, the 12-bit value is divided by 100 with no version check; for
            // example, 300 gives 3.0.
            glucoseConcentrationUnitPerLitre = ByteBuffer.wrap(bytes).getShort() / 100.0;

            int code = data.getIntValue(Data.FORMAT_UINT16_LE, 4);

            // Optional fields start after the fixed 6-byte header
            int offset = 6;
            if (flagGlucoseConcentrationTypeSampleLocation) {
                int samplelocation = data.getIntValue(Data.FORMAT_UINT8, offset);
                offset++;
            }
            if (flagStatusAnnunciationWarning) {
                int statusAnnunciationWarning = data.getIntValue(Data.FORMAT_UINT8, offset);
                offset++;
            }
            if (flagContextInfoFollows) {
                int contextInfo = data.getIntValue(Data.FORMAT_UINT8, offset);
                offset++;
            }
            if (flagTimeOffSetPresent) {
                data.getFloatValue(Data.FORMAT_SFLOAT, offset);
                offset += 2;
            }

            double value = glucoseConcentrationUnitPerLitre;

            double trend = 0;
            if (flagE2EcrcPresent) {
                // BigDecimal rounds the trend half-up to two decimals; for example, 150 gives 1.5.
                trend = (data.getIntValue(Data.FORMAT_UINT16_LE, offset) / 100.0);
                //保留2位小数
                trend = new BigDecimal(trend).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            // glucoseValue is set here as well as passed to the constructor, which parseReading
            // doesn't do.
            SensorRecord record = new SensorRecord(System.currentTimeMillis(), value, trend);

            record.glucoseValue = value;
            record.code = code;
            // Same flag bits as parseReading: 0x40 sets stopped and 0x04 sets active.
            record.stopped = (((data.getByte(1) >> 6) & 0x01) == 1);
            record.active = ((flags & 0x04) != 0);
            record.trend = trend;
            return new IndexedRecord(0, record);


        } else {
            return new IndexedRecord(0, null);
        }

    }
}
