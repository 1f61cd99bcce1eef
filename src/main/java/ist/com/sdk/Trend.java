/*
 * Lists glucose trend directions with integer ids, from 2 for the fastest rise down to -3, and 10
 * for none.
 */
package ist.com.sdk;

public enum Trend {
    TREND_RISE_FAST(2),//快速上升
    TREND_RISE_SLOW(1),//缓慢上升
    TREND_STEADY(0),//稳定
    TREND_DROP_SLOW(-1),//缓慢下降
    TREND_DROP_FAST(-2),//快速下降
    TREND_DROP_FAST_LOW(-3),//快速下降
    TREND_NONE(10);//无
    private int trendId;

    Trend(int trendId) {
        this.trendId = trendId;
    }

    public int getTrendId() {
        return trendId;
    }

    public void setTrendId(int trendId) {
        this.trendId = trendId;
    }

    /**
     * Linear search by id; an unknown id such as 5 returns TREND_NONE rather than null.
     */
    public static Trend getTrend(int trendId) {
        for (Trend item : values()) {
            if (trendId == item.getTrendId()) {
                return item;
            }
        }
        return TREND_NONE;
    }

    @Override
    public String toString() {
        return "Trend{" +
                "trendId=" + trendId +
                '}';
    }
}
