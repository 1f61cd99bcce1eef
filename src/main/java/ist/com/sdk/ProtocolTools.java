/*
 * Exposes the transmitter protocol as instance methods that each forward to the matching static
 * ProtocolCodec method, together with the status codes and the value types those methods return. A
 * caller builds a request here, sends it, and passes the reply bytes to the matching response
 * method; nothing is kept between calls. Verify and TransmitterVersion are filled by the codec,
 * while GlucoseByTransmitter and Glucose decode raw reply bytes in their own constructors.
 */
package ist.com.sdk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;

public class ProtocolTools {
    //成功
    public final static int SUCCESS = 0;
    //低电压
    public final static int CHECK_FAIL_POWER = 1;
    //温度过高
    public final static int CHECK_FAIL_TEMPERATURE = 2;
    //失败
    public final static int FAIL = 0xFF;

    //检测(check)请求
    public byte[] check_request() {
        return ProtocolCodec.buildCheckRequest();
    }

    //检测(check)应答
    public int check_response(byte[] buffer) {
        // Returns one of SUCCESS, CHECK_FAIL_POWER, CHECK_FAIL_TEMPERATURE or FAIL; a power byte
        // of 50 or more passes.
        return ProtocolCodec.checkResponse(buffer);
    }

    //检测(check_test)应答
    public int check_response_test(byte[] buffer) {
        // Same codes as check_response, but the power byte only needs to reach 10.
        return ProtocolCodec.checkResponseTest(buffer);
    }

    //获取测量数据
    public Glucose getGlucose(byte[] buffer) {
        // Null when the checksum fails; otherwise the Glucose holds the last full record in the
        // frame.
        return ProtocolCodec.parseGlucose(buffer);
    }

    //获取测量数据(发射器返回)
    public GlucoseByTransmitter getGlucoseByTransmitter(byte[] buffer) {
        // Null unless the buffer is non-empty and led by 9.
        return ProtocolCodec.parseGlucoseByTransmitter(buffer);
    }

    //设置测量数据(发射器返回)请求
    public byte[] glucoseByTransmitter_request(int MGValue) {
        return ProtocolCodec.buildGlucoseByTransmitterRequest(MGValue);
    }

    //握手请求
    public byte[] handshake_request(String name) {
        // Returns null for a null name.
        return ProtocolCodec.buildHandshakeRequest(name);
    }

    //握手应答
    public boolean handshake_response(byte[] buffer) {
        return ProtocolCodec.isHandshakeResponse(buffer);
    }

    //初始化请求
    public byte[] init_request() {
        return ProtocolCodec.buildInitRequest();
    }

    //初始化应答
    public boolean init_response(byte[] buffer) {
        return ProtocolCodec.isInitResponse(buffer);
    }

    //设置指血数据请求
    public byte[] inputBGMG_request(int MGValue) {
        return ProtocolCodec.buildInputBgmgRequest(MGValue);
    }

    //设置指血数据应答
    public boolean inputBGMG_response(byte[] buffer) {
        // False unless the frame is led by 8 and its checksum matches.
        return ProtocolCodec.isInputBgmgResponse(buffer);
    }

    //低功耗请求
    public byte[] lowPower_request() {
        return ProtocolCodec.buildLowPowerRequest();
    }

    //低功耗应答
    public boolean lowPower_response(byte[] buffer) {
        return ProtocolCodec.isLowPowerResponse(buffer);
    }

    //拉取一段时间测量数据请求
    public byte[] pullGlucose_request(int HEXMaxId) {
        // Only the low 16 bits of HEXMaxId are sent.
        return ProtocolCodec.buildPullGlucoseRequest(HEXMaxId);
    }

    //设置时间请求
    public byte[] setDate_request() {
        // Reads the clock at call time, so the frame carries the moment it was built.
        return ProtocolCodec.buildSetDateRequest();
    }

    //设置时间应答
    public boolean setDate_response(byte[] buffer) {
        return ProtocolCodec.isSetDateResponse(buffer);
    }

    //发射器版本请求
    public byte[] transmitterVersion_request() {
        return ProtocolCodec.buildTransmitterVersionRequest();
    }

    //匹配版本
    public TransmitterVersion.Version transmitterVersion_response(TransmitterVersion transmitterVersion) {
        // Maps a decoded version to VERSION_1 or VERSION_TEST; a null argument throws.
        return ProtocolCodec.toVersion(transmitterVersion);
    }

    //发射器版本应答
    public TransmitterVersion transmitterVersion_response(byte[] buffer) {
        // Null unless the reply is exactly seven bytes led by 3.
        return ProtocolCodec.parseTransmitterVersion(buffer);
    }

    //解绑请求
    public byte[] unBind_request() {
        return ProtocolCodec.buildUnBindRequest();
    }

    //解绑应答
    public boolean unBind_response(byte[] buffer) {
        return ProtocolCodec.isUnBindResponse(buffer);
    }

    //验证
    public Verify verify(byte[] buffer) {
        // Null unless a category entry equal to CGM is found.
        return ProtocolCodec.parseVerify(buffer);
    }

    /**
     * Decoded verify reply; the no-argument constructor leaves type 0, bound false and both
     * strings null.
     */
    public static class Verify {
        private byte type;
        private String category;
        private boolean isBound;
        private String name;

        public Verify() {
        }

        public Verify(byte type, String category, boolean isBound, String name) {
            this.type = type;
            this.category = category;
            this.isBound = isBound;
            this.name = name;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public byte getType() {
            return type;
        }

        public void setType(byte type) {
            this.type = type;
        }

        public boolean isBound() {
            return isBound;
        }

        public void setBound(boolean bound) {
            this.isBound = bound;
        }


        @Override
        public String toString() {
            return "Verify{" +
                    "type=" + type +
                    ", category='" + category + '\'' +
                    ", isBound=" + isBound +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Date fields decoded from a version reply; the constructor is package-private, so code
     * outside this package cannot create one but can change it through the setters.
     */
    public static class TransmitterVersion {
        private int year;
        private int month;
        private int day;

        TransmitterVersion(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;

        }

        public int getDay() {
            return day;
        }

        public int getMonth() {
            return month;
        }

        public int getYear() {
            return year;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public void setYear(int year) {
            this.year = year;
        }

        @Override
        public String toString() {
            return "TransmitterVersion{" +
                    "year=" + year +
                    ", month=" + month +
                    ", day=" + day +
                    '}';
        }

        /**
         * setVersionId changes the constant itself, so every user of that constant in the JVM sees
         * the new id.
         */
        public enum Version {
            VERSION_1(1),
            VERSION_TEST(0);
            private int versionId;

            Version(int versionId) {
                this.versionId = versionId;
            }

            public int getVersionId() {
                return versionId;
            }

            public void setVersionId(int versionId) {
                this.versionId = versionId;
            }

            /**
             * Returns VERSION_1 only for the exact triple 2018, 6, 41; any other triple gives
             * VERSION_TEST.
             */
            public static Version getVersion(int year, int month, int day) {
                if (year == 2018 && month == 6 && day == 41) {
                    return VERSION_1;
                } else {
                    return VERSION_TEST;
                }
            }

        }

    }

    /**
     * The mg/dL value is derived from the rounded mmol/L value, not from the raw byte.
     */
    public static class GlucoseByTransmitter {
        //毫克/dl
        int GluMG;
        //毫摩尔/l
        float GluMM;

        /**
         * Needs at least two bytes; only byte 1 is read, as unsigned tenths of mmol/L. Both steps
         * round half up. Example: raw 56 gives 5.6 mmol/L, and 5.6 x 18 = 100.8 rounds to
         * 101 mg/dL.
         */
        public GlucoseByTransmitter(byte[] buffer) {
            GluMM = BigDecimal.valueOf(buffer[1] & 0xFF).divide(BigDecimal.valueOf(10), 1, RoundingMode.HALF_UP).floatValue();
            // BigDecimal.valueOf widens the float to double, so 5.6 enters as 5.59999990...; times
            // 18 is 100.79999..., which setScale still rounds to 101.
            GluMG = BigDecimal.valueOf(GluMM).multiply(BigDecimal.valueOf(18)).setScale(0, RoundingMode.HALF_UP).intValue();
        }

        public int getGluMG() {
            return GluMG;
        }

        public float getGluMM() {
            return GluMM;
        }

        @Override
        public String toString() {
            return "GlucoseByTransmitter{" +
                    "GluMG=" + GluMG +
                    ", GluMM=" + GluMM +
                    '}';
        }
    }

    public static class Glucose {
        /**
         * 每条记录(大端): 类型(byte), Id(int16), 年-2000, 月, 日, 时, 分(各byte),
         * Iw(int16), Ib(int16), 温度(byte, 最高位表示+0.5), 电源数据(byte)
         */

        int id;//记录ID
        int year;//年
        int month;//月
        int day;//日
        int hour;//时
        int minute;//分
        int iw;//浓度数据
        int ib;//空值比较数据
        float T;//数字温度
        int electric;//电源数据

        /**
         * Reads 15-byte records back to back while at least 15 bytes remain; each record
         * overwrites every field, so the last full record wins and a shorter tail, such as the
         * checksum, is skipped. E.g. a 31-byte frame yields two records and keeps the second; a
         * buffer under 15 bytes leaves all fields 0.
         */
        public Glucose(byte[] buffer) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            while (byteBuffer.remaining() >= 15) {//有一条记录
                byteBuffer.get();//类型
                // Id, Iw and Ib are signed 16-bit reads, ranging from -32768 to 32767.
                id = byteBuffer.getShort();//Id
                // Read unsigned, so raw n gives 2000 + n, at most 2255.
                year = (byteBuffer.get() & 0xFF) + 2000;
                month = byteBuffer.get() & 0xFF;
                day = byteBuffer.get() & 0xFF;
                hour = byteBuffer.get() & 0xFF;
                minute = byteBuffer.get() & 0xFF;
                iw = byteBuffer.getShort();
                ib = byteBuffer.getShort();
                // Low seven bits are whole degrees and bit 7 adds 0.5; e.g. 0x9E is -98 signed,
                // minus 128 is -226, whose low byte 30 gives 30.5.
                int temp = byteBuffer.get();
                if ((temp & 0x80) == 0X80) {//最高位表示+0.5
                    temp -= 128;
                    T = (temp & 0xFF) + 0.5f;
                } else {
                    T = temp & 0xFF;
                }
                // Read unsigned, 0 to 255.
                electric = byteBuffer.get() & 0xFF;
            }
        }

        public int getDay() {
            return day;
        }

        public int getElectric() {
            return electric;
        }

        public int getHour() {
            return hour;
        }

        public int getIb() {
            return ib;
        }

        public int getId() {
            return id;
        }

        public int getIw() {
            return iw;
        }

        public int getMinute() {
            return minute;
        }

        public int getMonth() {
            return month;
        }

        public float getT() {
            return T;
        }

        public int getYear() {
            return year;
        }


        @Override
        public String toString() {
            return "Glucose{" +
                    "id=" + id +
                    ", year=" + year +
                    ", month=" + month +
                    ", day=" + day +
                    ", hour=" + hour +
                    ", minute=" + minute +
                    ", iw=" + iw +
                    ", ib=" + ib +
                    ", T=" + T +
                    ", electric=" + electric +
                    '}';
        }
    }
}
