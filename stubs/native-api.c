/* Stand-in for the missing libnative-api.so (native methods of com.cyvazo.retrofit.WebAPI), built by the Maven build
 * with gcc. It does not recreate the hidden values: each method answers the Java system property named below, which
 * whoever starts the app (the start command, the tests) sets to this machine's stand-in server and test credentials. */
#include <jni.h>

static jstring prop(JNIEnv *env, const char *key, const char *def) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
                                                     (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, def));
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_baseURL(JNIEnv *env, jobject self, jboolean production) {
    return production ? prop(env, "native.baseURL.production", "http://127.0.0.1:8080/")
                      : prop(env, "native.baseURL", "http://127.0.0.1:8080/");
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_freshdeskBaseURL(JNIEnv *env, jobject self) {
    return prop(env, "native.freshdeskBaseURL", "http://127.0.0.1:8080/helpdesk/");
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_freshdeskCredentials(JNIEnv *env, jobject self) {
    return prop(env, "native.freshdeskCredentials", "");
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_razorPayCredentials(JNIEnv *env, jobject self, jboolean production) {
    return prop(env, "native.razorPayCredentials", "");
}
