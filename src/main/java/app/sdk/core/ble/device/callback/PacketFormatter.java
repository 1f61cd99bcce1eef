/*
 * Delegates to Data.toString(); a null data throws NullPointerException.
 */
package app.sdk.core.ble.device.callback;

import no.nordicsemi.android.ble.data.Data;

/**
 * Log text of a control point packet: its bytes in hex.
 */
public class PacketFormatter {
    public static String format(Data data) {
        return data.toString();
    }
}
