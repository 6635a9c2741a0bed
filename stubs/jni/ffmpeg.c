/* Stands in for the FFmpeg-based player library, which can't be had here; the player keeps no state. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_init(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_stop(JNIEnv *env, jclass cls) {
    return 0;
}
