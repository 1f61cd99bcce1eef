// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): its log, through android.util.Log.
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public final class BleLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
