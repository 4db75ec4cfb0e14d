/*
 * Stand-in for the storage server's side of com.syrerio.dsm.cloud.Natives (the server, the host
 * that loads this code into its JVM, is not rebuilt). Each callback is answered in its plainest
 * form: trace, FFDC and message lines are printed; options are read from the environment variable
 * the option key names (an unset option throws, so DSMSystem keeps its Java default); statistics and
 * container updates are printed value by value; an upload is canceled when its control address
 * is the one DSM_CANCEL_UPLOAD_ADDRESS names. DSM_JAVA_TRACE and DSM_CLOUD_CLIENT_TRACE turn the
 * two traces on.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static void print_string(JNIEnv *env, const char *label, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    printf("%s%s\n", label, chars ? chars : "null");
    fflush(stdout);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, text, chars);
}

static int is_true(const char *value)
{
    return value && (!strcasecmp(value, "yes") || !strcasecmp(value, "true") || !strcmp(value, "1"));
}

/* The option's value from the environment, or NULL with a Java exception pending when it is not set. */
static const char *option(JNIEnv *env, jstring key)
{
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    const char *value = getenv(name);
    if (value == NULL) {
        char message[256];
        snprintf(message, sizeof message, "option %s is not set", name);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/util/NoSuchElementException"), message);
    }
    (*env)->ReleaseStringUTFChars(env, key, name);
    return value;
}

JNIEXPORT void JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeTrace(JNIEnv *env, jclass cls, jstring msg)
{
    print_string(env, "[trace] ", msg);
}

JNIEXPORT void JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeFFDC(JNIEnv *env, jclass cls, jstring msg)
{
    print_string(env, "[ffdc] ", msg);
}

JNIEXPORT void JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmPrintMessage(JNIEnv *env, jclass cls, jint id, jobjectArray params)
{
    jsize count = params ? (*env)->GetArrayLength(env, params) : 0;
    printf("[message %d]", (int) id);
    for (jsize i = 0; i < count; i++) {
        jstring param = (jstring) (*env)->GetObjectArrayElement(env, params, i);
        const char *chars = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
        printf(" %s", chars ? chars : "null");
        if (chars)
            (*env)->ReleaseStringUTFChars(env, param, chars);
    }
    printf("\n");
    fflush(stdout);
}

JNIEXPORT jboolean JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmCloudClientTraceEnabled(JNIEnv *env, jclass cls)
{
    return is_true(getenv("DSM_CLOUD_CLIENT_TRACE"));
}

JNIEXPORT jboolean JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmJavaTraceEnabled(JNIEnv *env, jclass cls)
{
    return is_true(getenv("DSM_JAVA_TRACE"));
}

JNIEXPORT jint JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeGetIntOption(JNIEnv *env, jclass cls, jstring key)
{
    const char *value = option(env, key);
    return value ? atoi(value) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeGetBooleanOption(JNIEnv *env, jclass cls, jstring key)
{
    const char *value = option(env, key);
    return is_true(value);
}

JNIEXPORT jstring JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeGetStringOption(JNIEnv *env, jclass cls, jstring key)
{
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    const char *value = getenv(name);
    (*env)->ReleaseStringUTFChars(env, key, name);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

static void print_longs(JNIEnv *env, const char *label, jlongArray values, jint id)
{
    jsize count = (*env)->GetArrayLength(env, values);
    jlong *elements = (*env)->GetLongArrayElements(env, values, NULL);
    printf("[%s id=%d]", label, (int) id);
    for (jsize i = 0; i < count; i++)
        printf(" %lld", (long long) elements[i]);
    printf("\n");
    fflush(stdout);
    (*env)->ReleaseLongArrayElements(env, values, elements, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeRecordCloudStats(JNIEnv *env, jclass cls, jlongArray values, jint id)
{
    print_longs(env, "cloud stats", values, id);
}

JNIEXPORT void JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeSendCloudReadCacheStats(JNIEnv *env, jclass cls, jlongArray values, jint id)
{
    print_longs(env, "read cache stats", values, id);
}

static jobject call_object(JNIEnv *env, jobject target, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, target);
    return (*env)->CallObjectMethod(env, target, (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;"));
}

JNIEXPORT void JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeUpdateContainer(JNIEnv *env, jclass cls, jobject containers)
{
    jclass list = (*env)->GetObjectClass(env, containers);
    jint size = (*env)->CallIntMethod(env, containers, (*env)->GetMethodID(env, list, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    for (jint i = 0; i < size; i++) {
        jobject container = (*env)->CallObjectMethod(env, containers, get, i);
        jclass cntrClass = (*env)->GetObjectClass(env, container);
        jint storageClass = (*env)->CallIntMethod(env, container, (*env)->GetMethodID(env, cntrClass, "getCloudStorageClass", "()I"));
        const char *getters[] = { "getCntrName", "getLastReadDate", "getLastReadTime" };
        printf("[container]");
        for (int j = 0; j < 3; j++) {
            jstring value = (jstring) call_object(env, container, getters[j]);
            const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
            printf(" %s", chars);
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
        printf(" storageClass=%d\n", (int) storageClass);
        fflush(stdout);
    }
}

JNIEXPORT jboolean JNICALL Java_com_syrerio_dsm_cloud_Natives_tsmNativeIsUploadCanceled(JNIEnv *env, jclass cls, jlong ctlAddress)
{
    const char *canceled = getenv("DSM_CANCEL_UPLOAD_ADDRESS");
    return canceled != NULL && strtoll(canceled, NULL, 10) == (long long) ctlAddress;
}
