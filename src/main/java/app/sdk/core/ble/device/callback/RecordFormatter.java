/*
 * Same delegation to Data.toString(); a null data throws NullPointerException.
 */
package app.sdk.core.ble.device.callback;

import no.nordicsemi.android.ble.data.Data;

/**
 * Log text of a record access packet: its bytes in hex.
 */
public class RecordFormatter {
    public static String format(Data data) {
        return data.toString();
    }
}
