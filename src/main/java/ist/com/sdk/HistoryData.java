/*
 * Input record for AlgorithmTools.algorithmGlucose: an id, a sample number, and arrays of Iws,
 * Ibs, Ts and BGInformation. The constructor and setters keep the caller's array references and
 * the getters hand the same arrays back, so later writes to an array are seen through this object.
 * The no-argument constructor leaves every array null.
 */
package ist.com.sdk;

import java.util.Arrays;

/**
 * 历史数据
 */
public class HistoryData {
    /**
     * 当前血糖ID
     */
    private int glucoseId;
    /**
     * 当前的采样序号
     */
    private int timeSampleNumber;
    /**
     * 当前的滤波电流，nA做单位
     */
    private float[] Iws;
    /**
     * 当前的背景电流（nA 量纲）
     */
    private float[] Ibs;
    /**
     * 当前的提供给介面的T值
     */
    private float[] Ts;
    /**
     * 本次血糖到上次血糖这段的血糖值
     */
    private int[] BGInformation;

    public HistoryData() {
    }

    /**
     * Arrays are taken in the order currents, background currents, T values, BGInformation; their
     * lengths are not checked against each other.
     */
    public HistoryData(int glucoseId, int timeSampleNumber, float[] iws, float[] ibs, float[] ts, int[] BGInformation) {
        this.glucoseId = glucoseId;
        this.timeSampleNumber = timeSampleNumber;
        this.Iws = iws;
        this.Ibs = ibs;
        this.Ts = ts;
        this.BGInformation = BGInformation;
    }

    public int[] getBGInformation() {
        return BGInformation;
    }

    public int getGlucoseId() {
        return glucoseId;
    }

    public float[] getIbs() {
        return Ibs;
    }

    public float[] getIws() {
        return Iws;
    }

    public int getTimeSampleNumber() {
        return timeSampleNumber;
    }

    public float[] getTs() {
        return Ts;
    }

    public void setBGInformation(int[] BGInformation) {
        this.BGInformation = BGInformation;
    }

    public void setGlucoseId(int glucoseId) {
        this.glucoseId = glucoseId;
    }

    public void setIbs(float[] ibs) {
        Ibs = ibs;
    }

    public void setIws(float[] iws) {
        Iws = iws;
    }

    public void setTimeSampleNumber(int timeSampleNumber) {
        this.timeSampleNumber = timeSampleNumber;
    }

    public void setTs(float[] ts) {
        Ts = ts;
    }

    @Override
    public String toString() {
        // BGInformation is printed under the label newBgValues, and Arrays.toString prints a null
        // array as "null" instead of throwing.
        return "HistoryData{"
                + "glucoseId="
                + glucoseId
                + ", timeSampleNumber="
                + timeSampleNumber
                + ", Iws="
                + Arrays.toString(Iws)
                + ", Ibs="
                + Arrays.toString(Ibs)
                + ", Ts="
                + Arrays.toString(Ts)
                + ", newBgValues="
                + Arrays.toString(BGInformation)
                + '}';
    }
}
