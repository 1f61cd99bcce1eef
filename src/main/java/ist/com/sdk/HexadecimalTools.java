/*
 * Static helpers for hex text: byte arrays become space-separated uppercase pairs and are parsed
 * back one byte per space-separated token; the private constructor throws, so only the static
 * methods are used.
 */
package ist.com.sdk;

import androidx.annotation.NonNull;

public class HexadecimalTools {

    public static final int hex_8 = 8;
    public static final int hex_10 = 10;
    public static final int hex_2 = 2;
    public static final int hex_16 = 16;

    private HexadecimalTools() {
        throw new UnsupportedOperationException("U can't instantiate FileTool");
    }

    /**
     * 字节数组转16进制字符串，数组中每一个字节转化为两个字符(00-FF)
     *
     * @param bytes 字节数组
     * @return 16进制字符串
     */
    public static String ByteArrayToStrs16(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte is prefixed with a space, so the first one is cut: {0x0A, (byte)0xFF} builds "
        // 0a ff" and returns "0A FF".
        for (byte i : bytes) {
            sb.append(" ");
            sb.append(ByteToStr16(i));
        }
        // 空数组没有前导空格可去
        return sb.length() == 0 ? "" : sb.toString().substring(1).toUpperCase();
    }

    /**
     * byte转16进制 如果字节值低于0x10就在前面补0
     *
     * @param b byte
     * @return 16进制字符串
     */
    public static String ByteToStr16(byte b) {
        // Masking with 0xFF lifts negative bytes into 0-255, e.g. -1 becomes "ff"; the text stays
        // lowercase here.
        return Integer.toHexString(b & 0xFF).length() == 1 ? ("0" + Integer.toHexString(b & 0xFF)) : Integer.toHexString(b & 0xFF);
    }

    /**
     * 将字符'0'至'F'转成byte
     *
     * @param a char
     * @return byte
     */
    private static byte ChartoByte(char a) {
        // '0'-'9' and 'A'-'F' in either case map to 0-15; any other character gives indexOf's -1.
        return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(a));
    }

    /**
     * 16进制字符串转Byte
     *
     * @param str 16进制字符串
     * @return byte
     */
    public static byte Str16ToByte(@NonNull String str) {
        // Tokens that are empty or three or more characters long give 0 rather than an error, e.g.
        // "100".
        if (str.equals("") || str.length() >= 3 || str.length() <= 0) {
            return 0;
        }

        byte b = 0;
        char[] chars = str.toCharArray();

        for (int i = 1; i <= chars.length; i++) {
            // The first of two digits is shifted 4 bits: "A5" gives (10 << 4) | 5 = 0xA5, and a
            // one-digit "7" gives 7.
            b |= (byte) (ChartoByte(chars[i - 1]) << (((chars.length - i) * 4)));
        }
        return b;
    }

    /**
     * 未实现，始终返回 null
     */
    public static String StringToHexStr(String str, int packetCount) {
        return null;
    }

    /**
     * 16进制字符串转byte数组
     */
    public static byte[] Strs16ToByteArray(@NonNull String str) {
        if (str.trim().equals("")) return new byte[0];
        String[] strs16 = str.split(" ");
        byte[] ss = new byte[strs16.length];
        for (int i = 0; i < ss.length; i++) {
            ss[i] = Str16ToByte(strs16[i]);
        }
        return ss;
    }

    public static byte[] intToByteArray(int a) {
        // Least significant byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        return new byte[]{(byte) (a & 0xFF), (byte) ((a >> 8) & 0xFF), (byte) ((a >> 16) & 0xFF), (byte) ((a >> 24) & 0xFF)};
    }

}
