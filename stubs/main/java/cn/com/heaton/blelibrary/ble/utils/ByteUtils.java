// Stand-in for the BLE library cn.com.heaton.blelibrary (no registry serves it): bytes as hex text.
package cn.com.heaton.blelibrary.ble.utils;

public final class ByteUtils {
    public static String bytes2HexStr(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }
}
