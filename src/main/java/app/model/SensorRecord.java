/*
 * Holds one sensor reading or status as a mutable object with public fields and no validation. The
 * constructors fill only sequence, value and optionally rate. Every other field keeps its Java
 * default (0, false or null) until it is set directly.
 */
package app.model;

public class SensorRecord {
    //状态编码
    public int code;
    //状态描述
    public String name;
    //时间戳
    public long timestamp;

    public boolean flag;
    public String label;
    public int type;
    public String info;
    public String detail;
    public String extra;
    public String remark;
    public int level;

    // 记录的编号
    public long sequence;
    // 血糖值
    public double value;
    //瞬时变化率
    public double rate;

    public boolean active;
    public boolean stopped;
    public double trend;
    public double glucoseValue;

    public SensorRecord() {
    }

    public SensorRecord(long sequence, double value) {
        this.sequence = sequence;
        this.value = value;
    }

    public SensorRecord(long sequence, double value, double rate) {
        this.sequence = sequence;
        this.value = value;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }
}
