/*
 * Holds one glucose result, the type AlgorithmTools.algorithmGlucose returns, as plain fields with
 * a getter and setter each. Apart from the error, warning and trend setters, every setter stores
 * its argument unchanged, and no field is derived from another, so pairs such as showGlucose and
 * showGlucoseMG are only as consistent as whoever sets them. Those three setters take an int and
 * keep only the enum their lookup method returns. toString reads all three enums, so it needs each
 * of those setters called first.
 */
package ist.com.sdk;

/**
 * With no constructor declared, a new instance starts with every number at 0, ableNewBGInput false
 * and the three enum fields null.
 */
public class CurrentGlucose {

    /**
     * 当前血糖ID
     */
    private int glucoseId;
    /**
     * 当前的采样序号
     */
    private int timeSampleNumber;
    /**
     * 当前血糖ID和新一次血糖填写之间传感器的个数
     */
    private int D;
    /**
     * 新血糖个数
     */
    private int BGCount;
    private int BGICount;
    /**
     * 当前的电流，nA做单位
     */
    private float Iw;
    /**
     * 当前的背景电流 nA做单位
     */
    private float Ib;
    /**
     * The fields from here through GluMG carry no documentation in this class; each is private,
     * reached through its same-named getter and setter, and printed by toString.
     */
    private float T;
    private float BG;
    private float BGMG;
    private float Iw2;
    private float Iw3;
    private float Iw4;
    private float Iw5;
    private float Iw6;
    private float Iw7;
    private float Ib2;
    private float Ib3;
    private float Ib4;
    private float LastIw2;
    private float LastIb2;
    private float LastIw4;
    private float LastIb3;
    private float LastGlu;
    private float T_LastRef;
    private float LastKBeforeNewBG;
    private float K;
    private float A;
    private float K1;
    private float K2;
    private float K3;
    private float IbAvg;
    private float Glu;
    private float GluMG;
    /**
     * 平滑处理后的血糖
     */
    private float glucoseEstimate;
    /**
     * 平滑处理后的血糖（MG 量纲）
     */
    private float glucoseEstimateMG;
    /**
     * 展示的血糖
     */
    private float showGlucose;
    /**
     * 展示的血糖（MG 量纲）
     */
    private float showGlucoseMG;
    /**
     * 提示信息
     */
    private WarnCode warnCode;
    /**
     * 错误信息
     */
    private ErrorCode errorCode;
    /**
     * Still written by setAbleNewBGInput, which carries no deprecation mark, and still printed by
     * toString.
     */
    @Deprecated
    private boolean ableNewBGInput;
    /**
     * 趋势
     */
    private Trend trend;

    public float getA() {
        return A;
    }

    public float getBG() {
        return BG;
    }

    public int getBGCount() {
        return BGCount;
    }

    public int getBGICount() {
        return BGICount;
    }

    public float getBGMG() {
        return BGMG;
    }

    public int getD() {
        return D;
    }

    /**
     * Returns null until setErrorCode has run; after that it is never null, because unmatched ids
     * map to ErrorCode.NONE.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public float getGlu() {
        return Glu;
    }

    public float getGluMG() {
        return GluMG;
    }

    public float getGlucoseEstimate() {
        return glucoseEstimate;
    }

    public float getGlucoseEstimateMG() {
        return glucoseEstimateMG;
    }

    public int getGlucoseId() {
        return glucoseId;
    }

    public float getIb() {
        return Ib;
    }

    public float getIb2() {
        return Ib2;
    }

    public float getIb3() {
        return Ib3;
    }

    public float getIb4() {
        return Ib4;
    }

    public float getIbAvg() {
        return IbAvg;
    }

    public float getIw() {
        return Iw;
    }

    public float getIw2() {
        return Iw2;
    }

    public float getIw3() {
        return Iw3;
    }

    public float getIw4() {
        return Iw4;
    }

    public float getIw5() {
        return Iw5;
    }

    public float getIw6() {
        return Iw6;
    }

    public float getIw7() {
        return Iw7;
    }

    public float getK() {
        return K;
    }

    public float getK1() {
        return K1;
    }

    public float getK2() {
        return K2;
    }

    public float getK3() {
        return K3;
    }

    public float getLastGlu() {
        return LastGlu;
    }

    public float getLastIb2() {
        return LastIb2;
    }

    public float getLastIb3() {
        return LastIb3;
    }

    public float getLastIw2() {
        return LastIw2;
    }

    public float getLastIw4() {
        return LastIw4;
    }

    public float getLastKBeforeNewBG() {
        return LastKBeforeNewBG;
    }

    public float getShowGlucose() {
        return showGlucose;
    }

    public float getShowGlucoseMG() {
        return showGlucoseMG;
    }

    public float getT() {
        return T;
    }

    public float getT_LastRef() {
        return T_LastRef;
    }

    public int getTimeSampleNumber() {
        return timeSampleNumber;
    }

    /**
     * Null until setTrend has run.
     */
    public Trend getTrend() {
        return trend;
    }

    /**
     * Null until setWarnCode has run.
     */
    public WarnCode getWarnCode() {
        return warnCode;
    }

    /**
     * False unless setAbleNewBGInput(true) was called.
     */
    @Deprecated
    public boolean isAbleNewBGInput() {
        return ableNewBGInput;
    }

    /**
     * Setters for capitalized fields assign without this., relying on the lowercase parameter
     * differing from the field name, so setA(a) writes A; renaming the parameter to A would make
     * it assign to itself.
     */
    public void setA(float a) {
        A = a;
    }

    public void setAbleNewBGInput(boolean ableNewBGInput) {
        this.ableNewBGInput = ableNewBGInput;
    }

    public void setBG(float BG) {
        this.BG = BG;
    }

    public void setBGCount(int BGCount) {
        this.BGCount = BGCount;
    }

    public void setBGICount(int BGICount) {
        this.BGICount = BGICount;
    }

    public void setBGMG(float BGMG) {
        this.BGMG = BGMG;
    }

    public void setD(int d) {
        D = d;
    }

    /**
     * The raw int is not kept: ErrorCode.getErrorCode searches the constants by id, so 302 becomes
     * ERROR_SENSITIVITY_LOW, while an unlisted id such as 7 becomes NONE and
     * getErrorCode().getErrorId() then gives 0, not 7.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = ErrorCode.getErrorCode(errorCode);
    }

    public void setGlu(float glu) {
        Glu = glu;
    }

    public void setGluMG(float gluMG) {
        GluMG = gluMG;
    }

    public void setGlucoseEstimate(float glucoseEstimate) {
        this.glucoseEstimate = glucoseEstimate;
    }

    public void setGlucoseEstimateMG(float glucoseEstimateMG) {
        this.glucoseEstimateMG = glucoseEstimateMG;
    }

    public void setGlucoseId(int glucoseId) {
        this.glucoseId = glucoseId;
    }

    public void setIb(float ib) {
        Ib = ib;
    }

    public void setIb2(float ib2) {
        Ib2 = ib2;
    }

    public void setIb3(float ib3) {
        Ib3 = ib3;
    }

    public void setIb4(float ib4) {
        Ib4 = ib4;
    }

    public void setIbAvg(float ibAvg) {
        IbAvg = ibAvg;
    }

    public void setIw(float iw) {
        Iw = iw;
    }

    public void setIw2(float iw2) {
        Iw2 = iw2;
    }

    public void setIw3(float iw3) {
        Iw3 = iw3;
    }

    public void setIw4(float iw4) {
        Iw4 = iw4;
    }

    public void setIw5(float iw5) {
        Iw5 = iw5;
    }

    public void setIw6(float iw6) {
        Iw6 = iw6;
    }

    public void setIw7(float iw7) {
        Iw7 = iw7;
    }

    public void setK(float k) {
        K = k;
    }

    public void setK1(float k1) {
        K1 = k1;
    }

    public void setK2(float k2) {
        K2 = k2;
    }

    public void setK3(float k3) {
        K3 = k3;
    }

    public void setLastGlu(float lastGlu) {
        LastGlu = lastGlu;
    }

    public void setLastIb2(float lastIb2) {
        LastIb2 = lastIb2;
    }

    public void setLastIb3(float lastIb3) {
        LastIb3 = lastIb3;
    }

    public void setLastIw2(float lastIw2) {
        LastIw2 = lastIw2;
    }

    public void setLastIw4(float lastIw4) {
        LastIw4 = lastIw4;
    }

    public void setLastKBeforeNewBG(float lastKBeforeNewBG) {
        LastKBeforeNewBG = lastKBeforeNewBG;
    }

    public void setShowGlucose(float showGlucose) {
        this.showGlucose = showGlucose;
    }

    public void setShowGlucoseMG(float showGlucoseMG) {
        this.showGlucoseMG = showGlucoseMG;
    }

    public void setT(float t) {
        T = t;
    }

    public void setT_LastRef(float t_LastRef) {
        T_LastRef = t_LastRef;
    }

    public void setTimeSampleNumber(int timeSampleNumber) {
        this.timeSampleNumber = timeSampleNumber;
    }

    /**
     * Stores only the Trend that Trend.getTrend yields for the int; the int itself is not kept,
     * and toString prints it back through getTrendId.
     */
    public void setTrend(int trend) {
        this.trend = Trend.getTrend(trend);
    }

    /**
     * Like setTrend, keeps only the WarnCode that WarnCode.getWarnCode maps the int to.
     */
    public void setWarnCode(int warnCode) {
        this.warnCode = WarnCode.getWarnCode(warnCode);
    }

    @Override
    public String toString() {
        // The enum fields are printed as numbers through warnCode.getWarnCode(),
        // errorCode.getErrorId() and trend.getTrendId() rather than as names, so a NONE errorCode
        // shows as errorCode=0. On a fresh instance this throws NullPointerException because those
        // enums are still null.
        return "CurrentGlucose{"
                + "glucoseId="
                + glucoseId
                + ", timeSampleNumber="
                + timeSampleNumber
                + ", D="
                + D
                + ", BGCount="
                + BGCount
                + ", BGICount="
                + BGICount
                + ", Iw="
                + Iw
                + ", Ib="
                + Ib
                + ", T="
                + T
                + ", BG="
                + BG
                + ", BGMG="
                + BGMG
                + ", Iw2="
                + Iw2
                + ", Iw3="
                + Iw3
                + ", Iw4="
                + Iw4
                + ", Iw5="
                + Iw5
                + ", Iw6="
                + Iw6
                + ", Iw7="
                + Iw7
                + ", Ib2="
                + Ib2
                + ", Ib3="
                + Ib3
                + ", Ib4="
                + Ib4
                + ", LastIw2="
                + LastIw2
                + ", LastIb2="
                + LastIb2
                + ", LastIw4="
                + LastIw4
                + ", LastIb3="
                + LastIb3
                + ", LastGlu="
                + LastGlu
                + ", T_LastRef="
                + T_LastRef
                + ", LastKBeforeNewBG="
                + LastKBeforeNewBG
                + ", K="
                + K
                + ", A="
                + A
                + ", K1="
                + K1
                + ", K2="
                + K2
                + ", K3="
                + K3
                + ", IbAvg="
                + IbAvg
                + ", Glu="
                + Glu
                + ", GluMG="
                + GluMG
                + ", glucoseEstimate="
                + glucoseEstimate
                + ", glucoseEstimateMG="
                + glucoseEstimateMG
                + ", showGlucose="
                + showGlucose
                + ", showGlucoseMG="
                + showGlucoseMG
                + ", warnCode="
                + warnCode.getWarnCode()
                + ", errorCode="
                + errorCode.getErrorId()
                + ", ableNewBGInput="
                + ableNewBGInput
                + ", trend="
                + trend.getTrendId()
                + '}';
    }
}
