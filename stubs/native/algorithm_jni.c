/*
 * Stand-in for the vendor's native algorithm library "algorithm-jni" (libalgorithm-jni.so), which
 * ist.com.sdk.AlgorithmTools loads. The build compiles it with gcc for the machine (x86 or Arm).
 *
 * algorithmGlucose turns the sensor currents into glucose: glucose = (Iw - Ib) / sensitivity, the
 * sensitivity taken from the newest reference group of BGInformation (id, mg/dL, day, hour) and the
 * currents at that id, else the factory value; it is corrected for temperature T. Error 103 when
 * the newest current is too small to read; trend from the rate over the last samples (3 min each);
 * warn 1 low (< 70 mg/dL), 2 high (> 250 mg/dL).
 */
#include <jni.h>
#include <math.h>

#define FACTORY_SENS 0.08f /* nA per mg/dL at 37 C before any reference */
#define TEMP_COEF 0.02f    /* sensitivity change per C */
#define MIN_CURRENT 1.0f   /* nA */
#define SAMPLE_MIN 3.0f    /* minutes between samples */
#define TREND_SPAN 5       /* samples */
#define ERROR_CURRENT_SMALL 103
#define TREND_NONE 10

static jobject new_object(JNIEnv *env, const char *name, jclass *cls) {
    *cls = (*env)->FindClass(env, name);
    if (!*cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, *cls, "<init>", "()V");
    return ctor ? (*env)->NewObject(env, *cls, ctor) : NULL;
}

static jobject get(JNIEnv *env, jobject o, jclass c, const char *name, const char *sig) {
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    return m ? (*env)->CallObjectMethod(env, o, m) : NULL;
}

static void set_int(JNIEnv *env, jobject o, jclass c, const char *name, jint v) {
    jmethodID m = (*env)->GetMethodID(env, c, name, "(I)V");
    if (m) (*env)->CallVoidMethod(env, o, m, v);
}

static void set_float(JNIEnv *env, jobject o, jclass c, const char *name, jfloat v) {
    jmethodID m = (*env)->GetMethodID(env, c, name, "(F)V");
    if (m) (*env)->CallVoidMethod(env, o, m, v);
}

JNIEXPORT jobject JNICALL Java_ist_com_sdk_AlgorithmTools_getVersion(JNIEnv *env, jobject self) {
    (void) self;
    jclass c;
    jobject v = new_object(env, "ist/com/sdk/SDKVersion", &c);
    if (!v) return NULL;
    jmethodID m = (*env)->GetMethodID(env, c, "setAlgorithmVersion", "(Ljava/lang/String;)V");
    if (m) (*env)->CallVoidMethod(env, v, m, (*env)->NewStringUTF(env, "stand-in 1.0"));
    return v;
}

static float current(const float *iw, const float *ib, int i) { return iw[i] - ib[i]; }

static float sens_at(float sens37, float t) { return sens37 * (1 + TEMP_COEF * (t - 37)); }

JNIEXPORT jobject JNICALL Java_ist_com_sdk_AlgorithmTools_algorithmGlucose(JNIEnv *env, jobject self, jobject hd) {
    (void) self;
    jclass hc = (*env)->GetObjectClass(env, hd);
    jmethodID gid = (*env)->GetMethodID(env, hc, "getGlucoseId", "()I");
    jmethodID gtsn = (*env)->GetMethodID(env, hc, "getTimeSampleNumber", "()I");
    if (!gid || !gtsn) return NULL;
    jint id = (*env)->CallIntMethod(env, hd, gid), tsn = (*env)->CallIntMethod(env, hd, gtsn);
    jfloatArray aw = get(env, hd, hc, "getIws", "()[F"), ab = get(env, hd, hc, "getIbs", "()[F"),
                at = get(env, hd, hc, "getTs", "()[F");
    jintArray abg = get(env, hd, hc, "getBGInformation", "()[I");
    if ((*env)->ExceptionCheck(env)) return NULL;

    int n = 0;
    if (aw && ab && at) {
        n = (*env)->GetArrayLength(env, aw);
        if ((*env)->GetArrayLength(env, ab) < n) n = (*env)->GetArrayLength(env, ab);
        if ((*env)->GetArrayLength(env, at) < n) n = (*env)->GetArrayLength(env, at);
    }
    int error = ERROR_CURRENT_SMALL, trend = TREND_NONE, warn = 0;
    float mg = 0;
    if (n > 0) {
        float *iw = (*env)->GetFloatArrayElements(env, aw, NULL);
        float *ib = (*env)->GetFloatArrayElements(env, ab, NULL);
        float *t = (*env)->GetFloatArrayElements(env, at, NULL);
        int last = n - 1;
        float sens37 = FACTORY_SENS;
        int groups = abg ? (*env)->GetArrayLength(env, abg) / 4 : 0;
        if (groups > 0) {
            jint ref[4];
            (*env)->GetIntArrayRegion(env, abg, (groups - 1) * 4, 4, ref);
            if (ref[0] >= 0 && ref[0] < n && ref[1] > 0 && current(iw, ib, ref[0]) >= MIN_CURRENT) {
                sens37 = current(iw, ib, ref[0]) / ref[1] / (1 + TEMP_COEF * (t[ref[0]] - 37));
            }
        }
        if (current(iw, ib, last) >= MIN_CURRENT) {
            error = 0;
            mg = current(iw, ib, last) / sens_at(sens37, t[last]);
            warn = mg < 70 ? 1 : mg > 250 ? 2 : 0;
            int j = last - TREND_SPAN < 0 ? 0 : last - TREND_SPAN;
            while (j < last && current(iw, ib, j) < MIN_CURRENT) j++;
            if (j < last) {
                float rate = (mg - current(iw, ib, j) / sens_at(sens37, t[j])) / ((last - j) * SAMPLE_MIN);
                trend = rate >= 2 ? 2 : rate >= 1 ? 1 : rate > -1 ? 0 : rate > -2 ? -1 : mg < 70 ? -3 : -2;
            }
        }
        tsn = last;
        (*env)->ReleaseFloatArrayElements(env, aw, iw, JNI_ABORT);
        (*env)->ReleaseFloatArrayElements(env, ab, ib, JNI_ABORT);
        (*env)->ReleaseFloatArrayElements(env, at, t, JNI_ABORT);
    }

    jclass cc;
    jobject cg = new_object(env, "ist/com/sdk/CurrentGlucose", &cc);
    if (!cg) return NULL;
    set_int(env, cg, cc, "setGlucoseId", id);
    set_int(env, cg, cc, "setTimeSampleNumber", tsn);
    set_float(env, cg, cc, "setShowGlucose", roundf(mg / 18.0f * 10) / 10);
    set_float(env, cg, cc, "setShowGlucoseMG", roundf(mg));
    set_int(env, cg, cc, "setErrorCode", error);
    set_int(env, cg, cc, "setTrend", trend);
    set_int(env, cg, cc, "setWarnCode", warn);
    return (*env)->ExceptionCheck(env) ? NULL : cg;
}
