/*
 * Single shared controller between the GL preview view and photo and video capture. Touches on the
 * view drive the zoom level and single-tap callbacks. onPreviewData receives frames as separate Y,
 * U and V planes. While recording, it feeds them to RecordManager; after a takePhoto request, it
 * turns one frame into an RGBA bitmap, scales it and saves it as a JPEG in FileManager's picture
 * directory. takePhoto and startRecord only arm flags and the recorder, so nothing is captured
 * until further frames arrive. init or setGlSurfaceView must run first, because takePhoto and
 * startRecord use the context and sound player they set.
 */
package com.drasano.idepstech;

import android.content.Context;
import android.graphics.Bitmap;

import com.ipotensic.baselib.SoundPoolPlayer;
import com.ipotensic.baselib.exceptions.ColorFormatNotSupportException;
import com.ipotensic.baselib.exceptions.ResolutionNotSupportException;
import com.ipotensic.baselib.listeners.MagicTouchListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.RecordManager;
import com.drasano.opengl.JfGLSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;

public class PreviewManager {
    private static volatile PreviewManager instance;
    private JfGLSurfaceView glSurfaceView;
    private RecordManager recordManager;
    /**
     * Current zoom; scaleToBig caps it at 2.6 and scaleToSmall floors it at 1.0.
     */
    private double scaleLevel = 1.0;
    private SoundPoolPlayer soundPoolPlayer;
    /**
     * Cycles through 0, 90, 180 and 270 in rotate(); rotate(short) leaves it untouched.
     */
    private int rotateDegree = 0;
    private Context context;
    /**
     * Both flags are checked at the top of onPreviewData to decide what each frame is used for.
     */
    private boolean isRecord = false;
    private boolean isTakePhoto = false;
    private String videoPath;
    private String photoPath;
    private OnTakePhotoStateListener takePhotoStateListener;
    /**
     * Output size for the saved photo, set by takePhoto and applied when the frame size differs.
     */
    private int photoWidth, photoHeight;

    private PreviewManager() {
    }

    /**
     * Double-checked locking on a volatile field, so at most one instance is built even when
     * threads race.
     */
    public static PreviewManager getInstance() {
        if (instance == null) {
            synchronized (PreviewManager.class) {
                if (instance == null)
                    instance = new PreviewManager();
                return instance;
            }
        }
        return instance;
    }

    /**
     * Releases any earlier sound player before making a new one for this context.
     */
    public void init(Context context) {
        this.context = context;
        onRelease();
        soundPoolPlayer = new SoundPoolPlayer(context);
    }

    /**
     * takePhoto and startRecord read the context set here. This also releases and replaces any
     * SoundPoolPlayer created by init. Pinch gestures drive the zoom, and single taps go to previewListener.
     */
    public void setGlSurfaceView(JfGLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        this.context = glSurfaceView.getContext();
        onRelease();
        soundPoolPlayer = new SoundPoolPlayer(context);
        // A positive scalePercent zooms in; zero or negative goes to scaleToSmall, which adds the
        // negative amount.
        glSurfaceView.setOnTouchListener(new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            @Override
            public void onTouchScale(int scalePercent) {
                DDLog.i("scalePercent:"+scalePercent);
                if (scalePercent > 0) {
                    scaleToBig(scalePercent);
                } else
                    scaleToSmall(scalePercent);
            }

            @Override
            public void onSingleClicked() {
                if (previewListener != null)
                    previewListener.onSingleTouched();
            }
        }));


    }

    public void onPreviewData(byte[] yYuvPlaneFrame, byte[] uYuvPlaneFrame, byte[] vYuvPlaneFrame,
                              int width, int height, boolean isH264) {
        // Frames are dropped unless recording or a photo is pending.
        if (!isRecord && !isTakePhoto) return;
        if (isRecord && recordManager != null) {
            recordManager.addYuvData(yYuvPlaneFrame, uYuvPlaneFrame, vYuvPlaneFrame, width, height);

        }
        if (isTakePhoto) {
            // Cleared before capturing so each takePhoto request saves exactly one frame.
            isTakePhoto = false;
            try {
                DDLog.w("take photo 1");
                // Four bytes per pixel for RGBA, so a 1280x720 frame needs 3,686,400 bytes.
                int dataLength = width * height * 4;
                byte[] rgb = new byte[dataLength];
                NativePlayer.i420ToRgba(yYuvPlaneFrame, uYuvPlaneFrame, vYuvPlaneFrame, rgb, width, height);
                DDLog.w("take photo 2");
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // ByteBuffer同样含有rgba数据
                ByteBuffer buffer = ByteBuffer.allocate(dataLength);
                // byte[]转成ByteBuffer
                buffer.put(rgb);
                // put leaves the buffer position at the end, so rewind lets copyPixelsFromBuffer
                // read from the start.
                buffer.rewind();
                DDLog.w("take photo 3");
                bitmap.copyPixelsFromBuffer(buffer);
                if (width != photoWidth || height != photoHeight) {
                    // Nearest-neighbour scaling (filter false) to the size requested in takePhoto.
                    bitmap = Bitmap.createScaledBitmap(bitmap, photoWidth, photoHeight, false);
                }

                photoPath = FileManager.getInstance().getPictureDir() + File.separator + FormatUtil.formatCurTime() + ".jpg";
                DDLog.w("take photo 4");
                boolean isSuccess = FileManager.getInstance().saveBmp2Gallery(context, bitmap, photoPath);
                DDLog.w("take photo 5");
                // Reports whether saving succeeded; any exception above goes to onError instead.
                takePhotoStateListener.onTakePhoto(isSuccess);

            } catch (Exception e) {
                takePhotoStateListener.onError(e.getMessage());

            }
        }
    }

    /**
     * 开始录像
     *
     * @param videoWidth
     * @param videoHeight
     */
    public void startRecord(int dur, int videoWidth, int videoHeight, final OnRecordingStateListener listener) {
        // Refuses to start when FileManager reports too little free memory.
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            listener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }
        try {
            DDLog.w("开始录像");
            videoPath = FileManager.getInstance().getVideoDir() + File.separator + FormatUtil.formatCurTime() + ".mp4";
            if (recordManager == null) {
                // Created once and reused for later recordings.
                recordManager = new RecordManager();
            }
            recordManager.setType(dur);
            recordManager.startRecord(videoPath, videoWidth, videoHeight, listener);
            // Only set once startRecord returns without throwing, so frames reach the recorder
            // only after it has started.
            isRecord = true;
        } catch (Exception e) {
            DDLog.e("录像初始化失败:" + e.getMessage());
            // A ColorFormatNotSupportException is only logged, with no listener call.
            if (e instanceof ResolutionNotSupportException) {
                listener.onError(context.getResources().getString(R.string.txt_your_phone_not_support));
            } else if (e instanceof ColorFormatNotSupportException) {
            } else {
                listener.onError(e.getMessage());
            }
        }
    }

    public void stopRecord() {
        if (isRecord && recordManager != null) {
            // Cleared before endRecord so onPreviewData stops handing frames to the recorder.
            isRecord = false;
            recordManager.endRecord();

        }
    }

    /**
     * Arms capture; the photo is taken from the next frame that reaches onPreviewData, after
     * onStart and the shutter sound have already fired.
     */
    public void takePhoto(int width, int height, OnTakePhotoStateListener takePhotoStateListener) {
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            takePhotoStateListener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }
        DDLog.w("takephoto  111");
        this.photoWidth = width;
        this.photoHeight = height;
        isTakePhoto = true;
        this.takePhotoStateListener = takePhotoStateListener;
        this.takePhotoStateListener.onStart();
        DDLog.w("takephoto  222");
        soundPoolPlayer.play();
        DDLog.w("takephoto  333");

    }

    public void rotate() {
        if (glSurfaceView != null) {
            // Steps by 90 degrees and wraps from 270 back to 0.
            rotateDegree = rotateDegree < 270 ? rotateDegree + 90 : 0;
            glSurfaceView.setRotate(rotateDegree);
        }
    }

    /**
     * Applies the given angle without updating rotateDegree, so the next rotate() continues from
     * the old step.
     */
    public void rotate(short degree) {
        if (glSurfaceView != null) {
            glSurfaceView.setRotate(degree);

        }
    }

    public int getRecordTime() {

        // Returns 0 whenever no recording is running.
        return isRecord && recordManager != null ? recordManager.getRecordTime() : 0;
    }

    /**
     * Only clears the flag, so frames stop going to the recorder; it does not call endRecord.
     */
    public void onRecordError() {
        isRecord = false;
    }

    public boolean isRecord() {
        return isRecord;
    }

    /**
     * Null steps by 0.4, and a percent adds percent/100, so 25 adds 0.25. From 2.4, a null step
     * gives 2.8, which is capped to 2.6.
     */
    public void scaleToBig(Integer scalePercent) {
        if (glSurfaceView != null) {
            if (scalePercent == null)
                scaleLevel = scaleLevel + 0.4;
            else
                scaleLevel += scalePercent / 100.0;
            if (scaleLevel >= 2.6) {
                scaleLevel = 2.6;
            }
            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    /**
     * Null steps down by 0.4; from the touch path the percent is zero or negative, so -30
     * subtracts 0.3. Results below 1.0 are raised to 1.0.
     */
    public void scaleToSmall(Integer scalePercent) {
        if (glSurfaceView != null) {
            if (scalePercent == null)
                scaleLevel = scaleLevel - 0.4;
            else
                scaleLevel += scalePercent / 100.0;
            if (scaleLevel <= 1.0) {
                scaleLevel = 1.0;
            }
            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    public void onPause() {
        if (glSurfaceView != null)
            glSurfaceView.pause();
    }

    public void onResume() {
        if (glSurfaceView != null)
            glSurfaceView.resume();
    }

    public void clearView() {
        if (glSurfaceView != null) {
            glSurfaceView.setBlackBackground();
        }
    }

    public JfGLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    /**
     * Called by init and setGlSurfaceView before they build a replacement player.
     */
    public void onRelease() {
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
        }
    }

    /**
     * Receives single taps on the preview; may be null, which the touch handler checks.
     */
    private OnPreviewListener previewListener;

    public void setPreviewListener(OnPreviewListener listener) {
        previewListener = listener;
    }

    public interface OnPreviewListener {
        void onSingleTouched();
    }
}
