/*
 * Holds one requested pair of row bounds; CGMService.readHistory passes both, unchanged, to one
 * Record Access read, and both start at 0.
 */
package com.zalrivex.blesdklibrary.models.callRequestModel;

/**
 * One range of history rows, startRow to endRow, as GlucoseUtils.validateRows checks them.
 */
public class HistoryDataRequestParamModel {

    private int startRow;
    private int endRow;

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }
}
