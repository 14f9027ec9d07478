/*
 * Stand-in for the game's native side, libcocos2dcpp (the Cocos2d-x game is not rebuilt): each
 * jniHelper native prints one line, through Java's System.out, with the call the game received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_cynovio_qiangpozheng_m4399_jniHelper_##name

static void say(JNIEnv *env, const char *format, ...) {
    char line[2048] = "game <- ";
    va_list args;
    va_start(args, format);
    vsnprintf(line + 8, sizeof line - 8, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Runs body with chars: the string argument s in UTF-8, or "null". */
#define WITH_CHARS(s, body) { \
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "null"; \
    body; \
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars); }

NATIVE(JavaReturnCode)(JNIEnv *env, jclass c, jint code, jstring msg) WITH_CHARS(msg, say(env, "JavaReturnCode(%d, \"%s\")", code, chars))
NATIVE(SendVersion)(JNIEnv *env, jclass c, jint code, jstring name) WITH_CHARS(name, say(env, "SendVersion(%d, \"%s\")", code, chars))
NATIVE(SendVersionCode)(JNIEnv *env, jclass c, jint code) { say(env, "SendVersionCode(%d)", code); }
NATIVE(SendVersionName)(JNIEnv *env, jclass c, jstring name) WITH_CHARS(name, say(env, "SendVersionName(\"%s\")", chars))
NATIVE(SendVersionResource)(JNIEnv *env, jclass c, jstring path) WITH_CHARS(path, say(env, "SendVersionResource(\"%s\")", chars))
NATIVE(BuyAllObject)(JNIEnv *env, jclass c, jint cost) { say(env, "BuyAllObject(%d)", cost); }
NATIVE(SendWhichNum)(JNIEnv *env, jclass c, jboolean isch3R3) { say(env, "SendWhichNum(%s)", isch3R3 ? "true" : "false"); }
NATIVE(CallBackHttpNum)(JNIEnv *env, jclass c, jint type) { say(env, "CallBackHttpNum(%d)", type); }
NATIVE(SendInfoForintegral)(JNIEnv *env, jclass c, jint t) { say(env, "SendInfoForintegral(%d)", t); }
NATIVE(SendInfoPur)(JNIEnv *env, jclass c) { say(env, "SendInfoPur()"); }
NATIVE(SendInfoNotDoing)(JNIEnv *env, jclass c) { say(env, "SendInfoNotDoing()"); }
NATIVE(SendInfo)(JNIEnv *env, jclass c) { say(env, "SendInfo()"); }
