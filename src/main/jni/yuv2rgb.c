/* Colour conversions for com.drasano.ffmpeg.NativePlayer: I420 <-> RGBA (BT.601, limited range).
 * Bitmaps are read and written through their Java getPixels/setPixels methods. */
#include <jni.h>
#include <stdlib.h>

static int clamp(int x) {
    return x < 0 ? 0 : x > 255 ? 255 : x;
}

/* w x h I420 planes (chroma w/2 x h/2) to opaque ARGB ints. */
static void i420_to_argb(const unsigned char *y, const unsigned char *u, const unsigned char *v,
                         int w, int h, jint *out) {
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            int k = j / 2 * (w / 2) + i / 2;
            int c = 298 * (y[j * w + i] - 16) + 128, d = u[k] - 128, e = v[k] - 128;
            *out++ = (jint) (0xFF000000u | clamp((c + 409 * e) >> 8) << 16
                    | clamp((c - 100 * d - 208 * e) >> 8) << 8 | clamp((c + 516 * d) >> 8));
        }
    }
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_i420ToRgba(JNIEnv *env, jclass cls,
        jbyteArray y, jbyteArray u, jbyteArray v, jbyteArray rgba, jint w, jint h) {
    jint *argb = malloc(sizeof(jint) * w * h);
    jbyte *py = (*env)->GetByteArrayElements(env, y, NULL);
    jbyte *pu = (*env)->GetByteArrayElements(env, u, NULL);
    jbyte *pv = (*env)->GetByteArrayElements(env, v, NULL);
    i420_to_argb((unsigned char *) py, (unsigned char *) pu, (unsigned char *) pv, w, h, argb);
    (*env)->ReleaseByteArrayElements(env, y, py, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, u, pu, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, v, pv, JNI_ABORT);
    jbyte *out = (*env)->GetByteArrayElements(env, rgba, NULL);
    for (int p = 0; p < w * h; p++) {
        out[4 * p] = argb[p] >> 16;
        out[4 * p + 1] = argb[p] >> 8;
        out[4 * p + 2] = argb[p];
        out[4 * p + 3] = (jbyte) 0xFF;
    }
    (*env)->ReleaseByteArrayElements(env, rgba, out, 0);
    free(argb);
}

/* data holds the packed I420 frame: Y, then U, then V. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_i420ToBitmap(JNIEnv *env, jclass cls,
        jbyteArray data, jint w, jint h, jobject bitmap) {
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *y = (unsigned char *) in;
    i420_to_argb(y, y + w * h, y + w * h + w / 2 * (h / 2), w, h, px);
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, set, pixels, 0, w, 0, 0, w, h);
}

/* Converts the bitmap's w x h pixels to I420 planes and hands them to NativePlayer.onYuvCallback;
 * each chroma sample comes from the average colour of a 2x2 block. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_bitmapToI420(JNIEnv *env, jclass cls,
        jobject bitmap, jint w, jint h) {
    int cw = w / 2, ch = h / 2;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, get, pixels, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return;
    jbyteArray y = (*env)->NewByteArray(env, w * h);
    jbyteArray u = (*env)->NewByteArray(env, cw * ch);
    jbyteArray v = (*env)->NewByteArray(env, cw * ch);
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    jbyte *py = (*env)->GetByteArrayElements(env, y, NULL);
    jbyte *pu = (*env)->GetByteArrayElements(env, u, NULL);
    jbyte *pv = (*env)->GetByteArrayElements(env, v, NULL);
    for (int p = 0; p < w * h; p++) {
        int r = px[p] >> 16 & 0xFF, g = px[p] >> 8 & 0xFF, b = px[p] & 0xFF;
        py[p] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    }
    for (int j = 0; j < ch; j++) {
        for (int i = 0; i < cw; i++) {
            int r = 0, g = 0, b = 0;
            for (int q = 0; q < 4; q++) {
                jint c = px[(2 * j + q / 2) * w + 2 * i + q % 2];
                r += c >> 16 & 0xFF;
                g += c >> 8 & 0xFF;
                b += c & 0xFF;
            }
            r /= 4, g /= 4, b /= 4;
            pu[j * cw + i] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
            pv[j * cw + i] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, y, py, 0);
    (*env)->ReleaseByteArrayElements(env, u, pu, 0);
    (*env)->ReleaseByteArrayElements(env, v, pv, 0);
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "onYuvCallback", "([B[B[BII)V");
    (*env)->CallStaticVoidMethod(env, cls, cb, y, u, v, w, h);
}
