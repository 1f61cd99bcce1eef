/*
 * Pairs a sensor record with an integer index; both fields are public and can also be read through
 * getters.
 */
package app.model;

/**
 * 带索引的传感器记录
 */
public class IndexedRecord {
    public int index; // 记录的下标
    public SensorRecord record; // 传感器记录

    public IndexedRecord(int index, SensorRecord record) {
        this.index = index;
        this.record = record;
    }

    public SensorRecord getRecord() {
        return record;
    }

    public int getIndex() {
        return index;
    }
}
