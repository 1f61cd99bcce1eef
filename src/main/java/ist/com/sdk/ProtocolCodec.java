/*
 * Builds the request frames sent to a transmitter and decodes its reply frames, as static helpers
 * that ProtocolTools forwards to. Several requests and reply checks use a trailing checksum byte:
 * the low 8 bits of the sum of every earlier byte, made by checksumRange and compared by
 * isFrameValid. The fixed four-byte requests and the frames led by 9, 8 or 3 carry no computed
 * checksum, and the version and glucose-by-transmitter replies are matched by their lead byte
 * only. No state is kept between calls.
 */
package ist.com.sdk;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class ProtocolCodec {

    /**
     * Adds bytes start..end inclusive as unsigned values and keeps the low 8 bits; e.g. 0x55,
     * 0x01, 0x23 sum to 0x79. If arr is null or end is not below arr.length, 0 is returned.
     */
    private static byte checksumRange(byte[] arr, int start, int end) {
        int sum = 0;
        if (arr != null) {
            if (arr.length > end) {
                for (int i = start; i <= end; i++) {
                    sum += (arr[i] & 0xFF);
                }
            }
        }
        return (byte) sum;
    }

    static ProtocolTools.TransmitterVersion.Version toVersion(ProtocolTools.TransmitterVersion transmitterVersion) {
        // Passes the stored date to Version.getVersion unchanged; transmitterVersion must be
        // non-null.
        return ProtocolTools.TransmitterVersion.Version.getVersion(transmitterVersion.getYear(),transmitterVersion.getMonth(),transmitterVersion.getDay());
    }

    /**
     * Reads entries of one length byte, one subtype byte and data, where the length counts the
     * subtype byte plus the data. The result is non-null only when a category entry equal to CGM
     * was read; type, bound flag and name keep 0, false and null if their entries are absent.
     */
    static ProtocolTools.Verify parseVerify(byte[] buffer) {
        ProtocolTools.Verify verify;
        String category = null;
        boolean isBound = false;
        byte type = 0;
        String name = null;
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        try {
            // Stops once two or fewer bytes remain, so so short a tail is never read.
            while (byteBuffer.remaining()>2){
                int length = byteBuffer.get();//长度
                byte subType = byteBuffer.get();//子类型
                switch (subType){
                    case (byte)0xFF:{//类型
                        // Category entry: length-2 text bytes, then one byte that means bound only
                        // when it is 0x01.
                        byte[] catg = new byte[length-2];
                        byteBuffer.get(catg);
                        category = new String(catg);
                        isBound = byteBuffer.get() == 0X01;
                        break;
                    }
                    case 0x09:{//名称
                        byte[] sName = new byte[length-1];
                        byteBuffer.get(sName);
                        name = new String(sName);
                        break;
                    }
                    case 0x01:{//版本
                        type = byteBuffer.get();
                        break;
                    }
                    default:
                        // Any other entry's data is skipped.
                        byteBuffer.position(byteBuffer.position() + (length & 0xFF) - 1);
                }
            }
        }catch (Exception e){
            // A malformed or truncated entry throws; fields read before it are still used below.
            e.printStackTrace();
        }

        if (category != null && category.equals("CGM")){
            verify = new ProtocolTools.Verify(type,category,isBound,name);
        }else {
            verify = null;
        }
        return verify;
    }


    /**
     * Fixed frame; its last byte is a constant, not computed by checksumRange.
     */
    static byte[] buildCheckRequest() {
        byte[] bytes = new byte[4];
        bytes[0] = 'C';
        bytes[1] = 'U';
        bytes[2] = (byte) 0xAA;
        bytes[3] = 'B';
        return bytes;
    }

    /**
     * Sends 'U', the low 16 bits of HEXMaxId big-endian, then a checksum over the first three
     * bytes; e.g. 0x0123 gives 55 01 23 79 in hex.
     */
    static byte[] buildPullGlucoseRequest(int HEXMaxId) {
        byte[] bytes = new byte[4];
        bytes[0] = 'U';
        bytes[1] = (byte) ((HEXMaxId >> 8) & 0xFF);
        bytes[2] = (byte) (HEXMaxId & 0xFF);
        bytes[3] = checksumRange(bytes,0,bytes.length-2);
        return bytes;
    }

    /**
     * Frame is 'H', the name bytes in the platform default charset, then a checksum over 'H' and
     * the whole name; a null name yields null.
     */
    static byte[] buildHandshakeRequest(String name) {
        if (name != null) {
            byte[] bytes = name.getBytes();
            ByteBuffer buffer = ByteBuffer.wrap(new byte[bytes.length + 2]);
            buffer.put((byte)'H');
            buffer.put(bytes);
            buffer.put(checksumRange(buffer.array(),0,bytes.length));
            return buffer.array();
        }
        return null;
    }

    static boolean isHandshakeResponse(byte[] buffer) {
        return isFrameValid(buffer);
    }

    /**
     * Encodes the current local time: two-byte big-endian year, month (Calendar is 0-based, hence
     * +1), day, 24-hour hour, minute and second, then a checksum over bytes 0..7.
     */
    static byte[] buildSetDateRequest() {
        byte[] bytes = new byte[9];
        bytes[0] = 'T';
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        bytes[1] = (byte)(year>>8);
        bytes[2] = (byte) year;
        bytes[3] = (byte) (calendar.get(Calendar.MONTH)+1);
        bytes[4] = (byte) calendar.get(Calendar.DATE);
        bytes[5] = (byte)calendar.get(Calendar.HOUR_OF_DAY);//24小时
        bytes[6] = (byte) calendar.get(Calendar.MINUTE);
        bytes[7] = (byte) calendar.get(Calendar.SECOND);
        bytes[8] = checksumRange(bytes,0,bytes.length-2);
        return bytes;
    }

    /**
     * Lead byte 9 plus MGValue's low 16 bits big-endian, no checksum.
     */
    static byte[] buildGlucoseByTransmitterRequest(int MGValue) {
        byte[] bytes = new byte[3];
        bytes[0] = 9;
        bytes[1] = (byte) ((MGValue >> 8) & 0xFF);
        bytes[2] = (byte) ((MGValue) & 0xFF);
        return bytes;
    }

    /**
     * @param buffer 应答
     * @return  255,通讯失败;0,操作成功(检测成功);1,电量低;2,温度过高
     */
    static int checkResponse(byte[] buffer) {
        int state;
        // A bad checksum gives FAIL whatever the content.
        if (isFrameValid(buffer)){
            // Frames of six bytes or fewer carry no temperature or power byte and count as
            // success.
            if (buffer.length>6){
                float T;
                int temp = buffer[5];
                // Low seven bits are whole degrees and bit 7 adds 0.5; e.g. 0xA5 is -91 signed,
                // minus 128 is -219, whose low byte 0x25 gives 37.5.
                if ((temp & 0x80) == 0X80) {//最高位表示+0.5
                    temp -= 128;
                    T =  (temp & 0xFF) + 0.5f;
                } else {
                    T =  temp & 0xFF;
                }
                // Temperature is tested before power, so a frame both hot and low on power reports
                // CHECK_FAIL_TEMPERATURE.
                if (T >= 50){
                    state = ProtocolTools.CHECK_FAIL_TEMPERATURE;
                }else if ((buffer[6] & 0xFF) < 50 ){
                    state = ProtocolTools.CHECK_FAIL_POWER;
                }else {
                    state = ProtocolTools.SUCCESS;
                }
            }else {
                state = ProtocolTools.SUCCESS;
            }
        }else {
            state = ProtocolTools.FAIL;
        }
        return state;
    }

    static byte[] buildInitRequest() {
        byte[] bytes = new byte[4];
        bytes[0] = 'S';
        bytes[1] = 'U';
        bytes[2] = (byte) 0xAA;
        bytes[3] = 'R';
        return bytes;
    }

    static byte[] buildInputBgmgRequest(int MGValue) {
        byte[] bytes = new byte[3];
        bytes[0] = 8;
        bytes[1] = (byte) ((MGValue >> 8) & 0xFF);
        bytes[2] = (byte) ((MGValue) & 0xFF);
        return bytes;
    }

    /**
     * @param buffer 应答
     * @return  255,通讯失败;0,操作成功(检测成功);1,电量低;2,温度过高
     */
    static int checkResponseTest(byte[] buffer) {
        int state;
        if (isFrameValid(buffer)){
            if (buffer.length>6){
                float T;
                int temp = buffer[5];
                if ((temp & 0x80) == 0X80) {//最高位表示+0.5
                    temp -= 128;
                    T =  (temp & 0xFF) + 0.5f;
                } else {
                    T =  temp & 0xFF;
                }
                if (T >= 50){
                    state = ProtocolTools.CHECK_FAIL_TEMPERATURE;
                }else if ((buffer[6] & 0xFF) < 10){
                    state = ProtocolTools.CHECK_FAIL_POWER;
                }else {
                    state = ProtocolTools.SUCCESS;
                }
            }else {
                state = ProtocolTools.SUCCESS;
            }
        }else {
            state = ProtocolTools.FAIL;
        }
        return state;
    }

    static byte[] buildLowPowerRequest() {
        byte[] bytes = new byte[4];
        bytes[0] = 'W';
        bytes[1] = 'U';
        bytes[2] = (byte) 0xAA;
        bytes[3] = 'V';
        return bytes;
    }

    static boolean isSetDateResponse(byte[] buffer) {
        return isFrameValid(buffer);
    }

    static byte[] buildUnBindRequest() {
        byte[] bytes = new byte[4];
        bytes[0] = 'X';
        bytes[1] = 'U';
        bytes[2] = (byte) 0xAA;
        bytes[3] = 'W';
        return bytes;
    }

    static boolean isInitResponse(byte[] buffer) {
        return isFrameValid(buffer);
    }

    static byte[] buildTransmitterVersionRequest() {
        return new byte[]{3};
    }

    static boolean isLowPowerResponse(byte[] buffer) {
        return isFrameValid(buffer);
    }

    static ProtocolTools.Glucose parseGlucose(byte[] buffer) {
        ProtocolTools.Glucose glucose;
        // Only the checksum is checked; the Glucose constructor then reads whole records.
        if (isFrameValid(buffer)){
            glucose = new ProtocolTools.Glucose(buffer);
        }else {
            glucose = null;
        }
        return glucose;
    }

    static boolean isUnBindResponse(byte[] buffer) {
        return isFrameValid(buffer);
    }

    static ProtocolTools.GlucoseByTransmitter parseGlucoseByTransmitter(byte[] buffer) {
        ProtocolTools.GlucoseByTransmitter glucoseByTransmitter;
        // Any non-empty buffer led by 9 is accepted without a checksum check; the constructor then
        // needs at least two bytes.
        if (buffer != null && buffer.length > 0){
            if (buffer[0] == 9){
                glucoseByTransmitter = new ProtocolTools.GlucoseByTransmitter(buffer);
            }else {
                glucoseByTransmitter = null;
            }
        }else {
            glucoseByTransmitter = null;
        }
        return glucoseByTransmitter;
    }

    static boolean isInputBgmgResponse(byte[] buffer) {
        if (buffer != null && buffer.length > 0) {
            if (buffer[0] == 8) {
                return isFrameValid(buffer);
            } else {
                return false;
            }
        }
        return false;
    }

    static ProtocolTools.TransmitterVersion parseTransmitterVersion(byte[] buffer) {
        ProtocolTools.TransmitterVersion version;
        // Needs exactly seven bytes led by 3; no checksum is checked.
        if (buffer != null && buffer.length==7){
            if (buffer[0] == 3){
                // Bytes 1..4 are decimal digits of the year, e.g. 2, 0, 1, 8 gives 2018; bytes are
                // signed, so values above 127 count as negative.
                int year = buffer[1] * 1000 + buffer[2] * 100 + buffer[3] * 10 + buffer[4];
                int month = buffer[5];
                int day = buffer[6];
                version = new ProtocolTools.TransmitterVersion(year,month,day);
            }else {
                version = null;
            }
        }else {
            version = null;
        }
        return version;
    }

    /**
     * Compares the last byte with the checksum of every earlier byte; e.g. 55 01 23 79 passes. The
     * buffer must be non-null and non-empty.
     */
    private static boolean isFrameValid(byte[] buffer) {
        return buffer[buffer.length - 1] == checksumRange(buffer, 0, buffer.length - 2);
    }
}
