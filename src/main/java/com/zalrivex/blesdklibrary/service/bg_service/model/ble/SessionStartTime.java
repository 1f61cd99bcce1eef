/*
 * Decodes a 9-byte start-time packet into date and time fields, through either the Data
 * constructor or the onDataReceived callback, which read the same layout. getAsDate then builds a
 * Date in the default time zone, using device type and version to choose whether the stored month
 * counts from 0 or from 1. The timeZone and isDst fields take no part in that Date.
 */
package com.zalrivex.blesdklibrary.service.bg_service.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.response.ReadResponse;

public class SessionStartTime extends ReadResponse {

    private int year;
    private int month;
    private int day;
    private int hours;
    private int minutes;
    private int seconds;
    private int timeZone;
    private boolean isDst;


    public SessionStartTime() {
    }

    /**
     * Parses without going through super.onDataReceived, so only the fields below are set.
     */
    public SessionStartTime(Data data) {
        // Year is a little-endian uint16 in bytes 0–1; bytes 2–8 are one unsigned byte each, and
        // byte 8 counts as DST only when it equals 1.
        year = data.getIntValue(Data.FORMAT_UINT16, 0);
        month = data.getIntValue(Data.FORMAT_UINT8, 2);
        day = data.getIntValue(Data.FORMAT_UINT8, 3);
        hours = data.getIntValue(Data.FORMAT_UINT8, 4);
        minutes = data.getIntValue(Data.FORMAT_UINT8, 5);
        seconds = data.getIntValue(Data.FORMAT_UINT8, 6);
        timeZone = data.getIntValue(Data.FORMAT_UINT8, 7);
        isDst = data.getIntValue(Data.FORMAT_UINT8, 8) == 1;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public boolean isDst() {
        return isDst;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        super.onDataReceived(device, data);
        // Same layout as the Data constructor, so a change to the packet format has to be made in
        // both places.
        year = data.getIntValue(Data.FORMAT_UINT16, 0);
        month = data.getIntValue(Data.FORMAT_UINT8, 2);
        day = data.getIntValue(Data.FORMAT_UINT8, 3);
        hours = data.getIntValue(Data.FORMAT_UINT8, 4);
        minutes = data.getIntValue(Data.FORMAT_UINT8, 5);
        seconds = data.getIntValue(Data.FORMAT_UINT8, 6);
        timeZone = data.getIntValue(Data.FORMAT_UINT8, 7);
        isDst = data.getIntValue(Data.FORMAT_UINT8, 8) == 1;
    }

    public Date getAsDate(int deviceType, String version) {
        Calendar cal = Calendar.getInstance();
        // After clear, any field left unset defaults. When deviceType is neither 1 nor 2,
        // the month falls back to January.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        if (deviceType == 1) {
            // Calendar months start at 0, so month = 3 gives April here but March in the month - 1
            // branch. The raw value is used only for a null, empty, "-" or 1.0.9 version.
            cal.set(Calendar.MONTH, version == null || version.equals("") || version.equals("-") || version.equals("1.0.9") ? month : (month - 1));
        } else if (deviceType == 2) {
            cal.set(Calendar.MONTH, month - 1);
        }
        // The Calendar is lenient by default, so out-of-range values roll over: day 0 becomes the
        // last day of the previous month.
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);

        return cal.getTime();
    }

    @Override
    public String toString() {
        return "SessionStartTime{" +
                "year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", hours=" + hours +
                ", minutes=" + minutes +
                ", seconds=" + seconds +
                ", timeZone=" + timeZone +
                ", isDst=" + isDst +
                '}';
    }
}
