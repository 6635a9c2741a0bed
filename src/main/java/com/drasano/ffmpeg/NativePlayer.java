/*
 * Bridges two native libraries for stream playback and image format conversion, and hands decoded
 * frames to app listeners. Call init first to keep a converter and a handler and run native setup,
 * then use startPlay and stopPlay. Frames arrive through three synchronized static callbacks that
 * share one fps counter and the isStop flag. onBitmapCallback copies the bitmap for the frame
 * listener and for getFrameBitmap, onYuvCallback passes the planes to the YUV listener, and
 * callback turns RGBA bytes into a bitmap. All state is static, so there is one player per
 * process.
 */
package com.drasano.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;

import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.NV21ToBitmap;

import java.io.File;
import java.io.FileOutputStream;

public class NativePlayer {
    static {
        // Both libraries load when the class is first used, before any native method here can run;
        // if either load fails, class initialization fails with it.
        System.loadLibrary("yuv2rgb");
        System.loadLibrary("ffmpeg");
    }

    private static Bitmap frameBitmap;

    public interface OnFrameCallbackListener {
        void onFrame(Bitmap bitmap);
    }

    private static OnYuvListener yuvListener;

    public static void setYuvListener(OnYuvListener yuvListener) {
        NativePlayer.yuvListener = yuvListener;
    }

    /**
     * The converter and handler are stored before native init runs, and the native result is
     * returned unchanged to the caller.
     */
    public static int init(Context context, Handler handler) {
        nv21ToBitmap = new NV21ToBitmap(context);
        NativePlayer.handler = handler;
        return init();
    }

    private static native int init();


    /**
     * isStop is cleared before play starts, so onBitmapCallback and callback accept frames again
     * after an earlier stopPlay.
     */
    public static void startPlay(String url) {
        isStop = false;
        play(url);
    }

    private static native void play(String url);

    /**
     * isStop is set first, so frames that reach onBitmapCallback or callback while stopping are
     * dropped; onYuvCallback does not check it. The decode thread is stopped and cleared before
     * the native stop, whose result is returned.
     */
    public static int stopPlay() {
        isStop = true;
        if (yuvDecodeThread != null) {
            yuvDecodeThread.stop();
            yuvDecodeThread = null;
        }
        return stop();
    }

    private static native int stop();

    public static native void setSurface(Surface surface);

    public static native void i420ToRgba(byte[] y, byte[] u, byte[] v, byte[] rgba, int w, int h);

    public static native void decodeJpeg(byte[] data);

    public static native void bitmapToI420(Bitmap bitmap, int w, int h);

    public static native void i420ToBitmap(byte[] data, int w, int h, Bitmap bitmap);

    public static native void yuyvToBitmap(byte[] data, int w, int h, Bitmap bitmap);


    public static native void scaleYUV420(byte[] src_data0, byte[] src_data1, byte[] src_data2, int src_w, int src_h, byte[] dst_data, int dst_w, int dst_h);

    private static final int TYPE_JPEG = 0;
    private static final int TYPE_RGBA = 1;

    private static NV21ToBitmap nv21ToBitmap;
    private static Handler handler;
    private static YuvDecodeThread yuvDecodeThread;
    private static BitmapFactory.Options options;

    /**
     * Reads frameCallbackListener at each call, so it forwards to whichever listener is set at
     * that moment; YUV data is ignored.
     */
    private static YuvDecodeThread.OnDecodeCallback yuvCallbackListener = new YuvDecodeThread.OnDecodeCallback() {
        @Override
        public void onBitmapCallback(final Bitmap bitmap) {
            if (frameCallbackListener != null)
                frameCallbackListener.onFrame(bitmap);
        }

        @Override
        public void onYuvCallback(final byte[] data) {
        }
    };

    /**
     * fps and fpsStartTime are shared by all three callbacks, so mixed traffic is counted
     * together. Because fpsStartTime starts at 0, the first call logs 1 and resets the window at
     * once.
     */
    public static int fps = 0;
    private static long fpsStartTime = 0;
    private static boolean isStop = false;

    public static synchronized void onBitmapCallback(Bitmap bitmap) {
        fps++;
        if (System.currentTimeMillis() - fpsStartTime >= 1000) {
            DDLog.w("bitmap real fps:" + fps);
            fps = 0;
            fpsStartTime = System.currentTimeMillis();
        }
        // Frames are counted before this check, so dropped frames still show in the logged rate.
        if (isStop || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        long t = System.currentTimeMillis();
        try {
            // Each accepted frame is copied into a mutable ARGB_8888 bitmap. The copy replaces
            // copyBitmap for getFrameBitmap and goes to the listener; a failure is logged, and the
            // frame is skipped.
            copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (frameCallbackListener != null && copyBitmap != null)
                frameCallbackListener.onFrame(copyBitmap);
        } catch (Exception e) {
            DDLog.w("缩放出错:" + e.getMessage());
        }
    }

    /**
     * The YUV listener is called before counting and even while stopped.
     */
    public static synchronized void onYuvCallback(final byte[] y,final byte[] u,final byte[] v,final int w,final  int h) {
        if(yuvListener!=null)
            yuvListener.onYuvCallback(y,u,v,w,h);
        fps++;
        if (System.currentTimeMillis() - fpsStartTime >= 1000) {
            DDLog.w("yuv real fps:" + fps);
            fps = 0;
            fpsStartTime = System.currentTimeMillis();
        }
    }
    public static synchronized void callback(byte[] data, int w, int h, int type) {
        if (isStop) {
            return;
        }
        fps++;
        if (System.currentTimeMillis() - fpsStartTime >= 1000) {
            DDLog.w("rgb real fps:" + fps);
            fps = 0;
            fpsStartTime = System.currentTimeMillis();
        }
        if (type == TYPE_RGBA) {
            // isSave is only ever set to true, so at most one RGBA frame per process is written to
            // rtsp.yuv. A write error closes the file and is logged.
            if (!isSave) {
                isSave = true;
                try (FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "rtsp.yuv")) {
                    fos.write(data);
                } catch (Exception e) {
                    DDLog.e("rtsp.yuv 写入失败:" + e.getMessage());
                }
            }
            // data must hold at least w*h*4 bytes, laid out in rows. The fourth byte of each pixel
            // is skipped, and alpha is forced to opaque.
            int[] pixels = new int[w * h];
            int index;
            // pack RGBA bytes into opaque ARGB pixels
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    index = j * w + i;
                    // Worked example: bytes 0x10, 0x20, 0x30, 0x40 become 0xFF, then 0xFF10,
                    // 0xFF1020 and 0xFF102030, which is opaque ARGB with red 0x10.
                    pixels[index] = 0xFF;
                    pixels[index] = (pixels[index] << 8) + (data[(index * 4) + 0] & 0xFF);
                    pixels[index] = (pixels[index] << 8) + (data[(index * 4) + 1] & 0xFF);
                    pixels[index] = (pixels[index] << 8) + (data[(index * 4) + 2] & 0xFF);
                }
            }
            frameBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }

    }

    private static boolean isSave = false;
    private static boolean isDecode = false;

    private static Bitmap copyBitmap;

    /**
     * Returns the latest copy made by onBitmapCallback, or null before the first accepted frame.
     */
    public static synchronized Bitmap getFrameBitmap() {
        return copyBitmap;
    }

    private static OnFrameCallbackListener frameCallbackListener;

    public static void setFrameCallbackListener(OnFrameCallbackListener listener) {
        frameCallbackListener = listener;
    }


}
