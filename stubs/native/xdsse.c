/*
 * Stand-in for the native xdsse library (libxdsse.so): it exports the JNI natives that
 * com.cytavio.sdk declares and hands every call to the Java class standin.Xdsse, which does the
 * work. The Maven build compiles it into target/classes/libxdsse.so; the jar leaves it out.
 */
#include <jni.h>

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, "standin/Xdsse");
}

static jobject process_cmd(JNIEnv *env, jint cmd_id, jobject cmd_ctx, jobjectArray params) {
    jclass cls = standin(env);
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, "processCmd",
            "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;") : NULL;
    return method ? (*env)->CallStaticObjectMethod(env, cls, method, cmd_id, cmd_ctx, params) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_cytavio_sdk_UtilWrapperForAlgorithm_processCmd(
        JNIEnv *env, jclass caller, jint cmd_id, jobject cmd_ctx, jobjectArray params) {
    return process_cmd(env, cmd_id, cmd_ctx, params);
}

JNIEXPORT jobject JNICALL Java_com_cytavio_sdk_ApiNative_processCmd(
        JNIEnv *env, jclass caller, jint cmd_id, jobject cmd_ctx, jobjectArray params) {
    return process_cmd(env, cmd_id, cmd_ctx, params);
}

JNIEXPORT jint JNICALL Java_com_cytavio_sdk_UtilWrapperForAlgorithm_nativeInit(JNIEnv *env, jclass caller) {
    jclass cls = standin(env);
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, "nativeInit", "()I") : NULL;
    return method ? (*env)->CallStaticIntMethod(env, cls, method) : -1;
}
