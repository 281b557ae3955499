/*
 * Stand-in for the SDK's native library solvidor-voice-sdk, which cannot be had: MediaUtils'
 * audio processors. A processor is enabled with the audio ML model files (each must be readable)
 * and tells its observer when noise suppression starts or stops. No audio passes through, and
 * SDP passes through unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    jlong peer_connection;
    jlong audio_track;
    jobject observer;
    int enabled;
} audio_processor;

static void notify_state(JNIEnv *env, audio_processor *processor, jboolean enabled) {
    jclass type = (*env)->GetObjectClass(env, processor->observer);
    jmethodID method = (*env)->GetMethodID(env, type, "onStateChange", "(Z)V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, processor->observer, method, enabled);
    }
}

JNIEXPORT jlong JNICALL
Java_com_solvidor_voice_utils_MediaUtils_nativeCreateAudioProcessorInternal(
        JNIEnv *env, jobject self, jlong pc_handle, jlong audio_track_handle, jobject observer) {
    audio_processor *processor = calloc(1, sizeof *processor);
    processor->peer_connection = pc_handle;
    processor->audio_track = audio_track_handle;
    processor->observer = (*env)->NewGlobalRef(env, observer);
    return (jlong) (intptr_t) processor;
}

JNIEXPORT void JNICALL
Java_com_solvidor_voice_utils_MediaUtils_nativeEnableInsertableStream(
        JNIEnv *env, jobject self, jlong handle, jobjectArray model_paths) {
    audio_processor *processor = (audio_processor *) (intptr_t) handle;
    jsize count = (*env)->GetArrayLength(env, model_paths);
    for (jsize i = 0; i < count; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, model_paths, i);
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *model = fopen(chars, "rb");
        if (model == NULL) {
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/FileNotFoundException"), chars);
            (*env)->ReleaseStringUTFChars(env, path, chars);
            return;
        }
        fclose(model);
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
    processor->enabled = 1;
    notify_state(env, processor, JNI_TRUE);
}

JNIEXPORT void JNICALL
Java_com_solvidor_voice_utils_MediaUtils_nativeDisableInsertableStream(
        JNIEnv *env, jobject self, jlong handle) {
    audio_processor *processor = (audio_processor *) (intptr_t) handle;
    processor->enabled = 0;
    notify_state(env, processor, JNI_FALSE);
    (*env)->DeleteGlobalRef(env, processor->observer);
    free(processor);
}

JNIEXPORT jstring JNICALL
Java_com_solvidor_voice_utils_MediaUtils_nativeModifySDP(JNIEnv *env, jobject self, jstring sdp) {
    return sdp;
}
