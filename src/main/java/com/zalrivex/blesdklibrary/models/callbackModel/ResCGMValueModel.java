/*
 * Plain holder for a reading's value, date, time, session id and history flag, exposed as public
 * fields.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

public class ResCGMValueModel {

    public String dateStr;
    public int idWithinSession;
    public double value;
    public boolean isHistory;
    public long time;
}
