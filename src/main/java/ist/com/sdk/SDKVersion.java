/*
 * Holds the SDK version as a compile-time constant and an algorithm-library version that callers
 * set; the latter stays null until setAlgorithmVersion is called.
 */
package ist.com.sdk;

public class SDKVersion {
    private String AlgorithmVersion;// 算法库版本
    public final static String SDKVersion="1.0.2";// SDK版本号

    public SDKVersion() {
    }

    public String getAlgorithmVersion() {
        return AlgorithmVersion;
    }

    public String getSDKVersion() {
        return SDKVersion;
    }

    public void setAlgorithmVersion(String algorithmVersion) {
        AlgorithmVersion = algorithmVersion;
    }

    @Override
    public String toString() {
        return "SDKVersion{" +
                "SDKVersion='" + getSDKVersion() + '\'' +
                ", AlgorithmVersion='" + AlgorithmVersion + '\'' +
                '}';
    }
}
