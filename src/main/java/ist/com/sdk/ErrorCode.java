/*
 * Error codes with numeric ids; getErrorCode finds a constant by linear search over values(), so
 * 105 gives ERROR_RECOVERY, and any unlisted id, such as 2, gives NONE rather than null.
 */
package ist.com.sdk;

/**
 * 错误编码
 */
public enum ErrorCode {
    /**
     * 无异常
     */
    NONE(0),

    /**
     * 参数错误
     */
    ERROR_DATA(1),

    /**
     * 当前电流过大
     */
    ERROR_CURRENT_LARGE(102),

    /**
     * 当前电流过小
     */
    ERROR_CURRENT_SMALL(103),

    ERROR_T(104),

    /**
     * 算法出错，需要恢复
     */
    ERROR_RECOVERY(105),

    /**
     * 上一次血糖异常
     */
    ERROR_ABRUPT(300),

    /**
     * 异常后的继续异常
     */
    ERROR_CONTINUE_ABRUPT(301),

    /**
     * 灵敏度过低
     */
    ERROR_SENSITIVITY_LOW(302);

    private int errorId;

    ErrorCode(int errorId) {
        this.errorId = errorId;
    }

    /**
     * 根据值获取枚举
     *
     * @param errorId 错误值
     * @return 对应的枚举，未匹配时为 NONE
     */
    public static ErrorCode getErrorCode(int errorId) {
        for (ErrorCode item : ErrorCode.values()) {
            if (errorId == item.getErrorId()) {
                return item;
            }
        }
        return NONE;
    }

    public int getErrorId() {
        return errorId;
    }

    /**
     * Changes the id on the shared constant itself, which alters what getErrorCode matches
     * everywhere in the process.
     */
    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    @Override
    public String toString() {
        return "ErrorCode{" + "errorId=" + errorId + '}';
    }
}
