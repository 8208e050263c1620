/* Stand-in for the missing libnative-api.so (native methods of com.cyvazo.retrofit.WebAPI), built by the Maven build
 * with gcc. It does not recreate the hidden values: each method answers the Java system property named below, which
 * whoever starts the app (the start command, the tests) sets to this machine's stand-in server and test credentials. */
#include <jni.h>

static jstring prop(JNIEnv *env, const char *key) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_baseURL(JNIEnv *env, jobject self, jboolean production) {
    return prop(env, "native.baseURL");
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_freshdeskBaseURL(JNIEnv *env, jobject self) {
    return prop(env, "native.freshdeskBaseURL");
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_freshdeskCredentials(JNIEnv *env, jobject self) {
    return prop(env, "native.freshdeskCredentials");
}

JNIEXPORT jstring JNICALL Java_com_cyvazo_retrofit_WebAPI_razorPayCredentials(JNIEnv *env, jobject self, jboolean production) {
    return prop(env, "native.razorPayCredentials");
}
