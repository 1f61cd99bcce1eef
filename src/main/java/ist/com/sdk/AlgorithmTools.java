/*
 * Singleton access to the native algorithm-jni library, which is loaded when the class
 * initializes; algorithmGlucose turns a HistoryData into a CurrentGlucose in native code.
 */
package ist.com.sdk;

public class AlgorithmTools {

    static {
        System.loadLibrary("algorithm-jni");
    }

    private AlgorithmTools() {
    }

    public static AlgorithmTools getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final AlgorithmTools instance = new AlgorithmTools();
    }

    public native SDKVersion getVersion();

    public native CurrentGlucose algorithmGlucose(HistoryData historyData);

}
