/*
 * Immutable carrier for a session start time: CGMService builds it from the SessionStartTime the
 * transmitter returns, and setSensorTime reads its fields back out to write one.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

/**
 * A sensor session's start time as the transmitter keeps it: calendar fields and its time zone
 * byte.
 */
public class SensorStartTimeModel {

    private final int year;
    private final int month;
    private final int day;
    private final int hours;
    private final int minutes;
    private final int seconds;
    /**
     * Not converted here; setSensorTime sends it to the transmitter exactly as given, unlike
     * startSensor, which works out its own quarter-hour offset.
     */
    private final int timeZone;

    public SensorStartTimeModel(int year, int month, int day, int hours, int minutes, int seconds, int timeZone) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.timeZone = timeZone;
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
}
