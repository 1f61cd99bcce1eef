/*
 * Maps integer warning ids to constants; NONE, with id 0, is the only one.
 */
package ist.com.sdk;

public enum WarnCode {
    /**
     * 无错误
     */
    NONE(0);

    private int warnId;


    WarnCode(int warnId) {
        this.warnId = warnId;
    }

    public int getWarnCode() {
        return warnId;
    }

    public void setWarnId(int warnId) {
        this.warnId = warnId;
    }

    /**
     * An id with no match, e.g. 7, falls back to NONE, so the result is never null.
     */
    public static WarnCode getWarnCode(int warnId) {
        for (WarnCode code : values()) {
            if (warnId == code.getWarnCode()) {
                return code;
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        return "WarnCode{" +
                "errorId=" + warnId +
                '}';
    }
}
