/*
 * Collects CGM request settings through chained setters that each return the same builder, and
 * callers read the public fields directly. Only status is set at construction, so unset times stay
 * 0 and interval stays null.
 */
package app.ble.callback;

import com.zalrivex.blesdklibrary.service.bg_service.model.CgmStatus;
import com.zalrivex.blesdklibrary.service.bg_service.model.MeasurementsInterval;

public class CgmRequestBuilder {
    public MeasurementsInterval interval;
    public CgmStatus status;
    public long startTime;
    public long endTime;

    public CgmRequestBuilder(CgmStatus status) {
        this.status = status;
    }

    public CgmRequestBuilder setStartTime(long time) {
        this.startTime = time;
        return this;
    }

    public CgmRequestBuilder setEndTime(long time) {
        this.endTime = time;
        return this;
    }

    public CgmRequestBuilder setInterval(MeasurementsInterval interval) {
        this.interval = interval;
        return this;
    }

    public CgmRequestBuilder withNote(String note) {
        return this;
    }
}
