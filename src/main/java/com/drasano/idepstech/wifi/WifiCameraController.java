/*
 * Runs a Wi-Fi camera preview screen. Frames arrive either as JPEG packets from UdpReceiveParser
 * or as YUV planes from NativePlayer. Each becomes previewBitmap and is shown in the imgVideo
 * ImageView through the handler, and YUV frames also go to PreviewManager, which records, takes
 * photos and rotates. isPreviewing is set by the first frame and cleared on disconnect, and it
 * gates those PreviewManager actions and zooming. isDecode is raised while a posted redraw runs,
 * and a frame that sees it raised skips posting another. Lifecycle calls toggle isPause and stop
 * the preview, and destroy detaches this screen's listeners from the shared singletons.
 */
package com.drasano.idepstech.wifi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.listeners.OnPreviewCloseListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.utils.BitmapHelper;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.ffmpeg.OnYuvListener;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.tcp.TcpClient;
import com.drasano.udp.UdpCommander;
import com.drasano.udp.UdpReceiveParser;

public class WifiCameraController implements ICameraController {
    private Activity activity;
    private ImageView imageView;
    private OnWifiCameraEventListener listener;

    private boolean isPreviewing = false;
    /**
     * Set while the activity is paused. Frames still redraw the view but are not passed to
     * PreviewManager.
     */
    private boolean isPause = false;
    private Thread playThread = null;
    /**
     * Bound to the thread that builds the controller, and all posted redraws run there. Touching
     * the ImageView therefore needs the controller to be built on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Ends the polling loop started by startPreview.
     */
    private boolean isDestroy = false;
    private boolean isRequest = false;
    private boolean isMirror = false;
    private boolean isDecode = false;
    private boolean isFocus = false;
    /**
     * One-byte commands sent through TcpClient: the first when the UDP link connects, the second
     * on destroy.
     */
    private final byte[] OPEN_LIGHT = new byte[]{0x01};
    private final byte[] CLOSE_LIGHT = new byte[]{0x02};

    /**
     * Reused across YUV frames while the size stays the same, and replaced by each decoded JPEG.
     */
    private Bitmap previewBitmap;
    /**
     * Size of the last bitmap handed to the view.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Must run after the activity's layout is set, because it looks up imgVideo. It also
     * initialises PreviewManager and NativePlayer with the activity and registers the YUV, UDP and
     * connection callbacks that onActivityDestroy later removes.
     */
    public WifiCameraController(Activity activity, OnWifiCameraEventListener listener) {
        this.listener = listener;
        this.activity = activity;
        imageView = activity.findViewById(R.id.imgVideo);
        PreviewManager.getInstance().init(activity);

        NativePlayer.init(activity, handler);
        NativePlayer.setYuvListener(new OnYuvListener() {
            @Override
            public void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
                try {
                    // A new bitmap is made only when the frame size changes, e.g. from 1280x720 to
                    // 1920x1080. A steady stream keeps passing one ARGB bitmap to i420ToBitmap as
                    // its target.
                    if (previewBitmap == null)
                        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    else if (previewBitmap.getWidth() != width || previewBitmap.getHeight() != height)
                        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    // Combines the three planes into one buffer in the YUV420 layout that the
                    // native converter receives.
                    byte[] yuvData = YuvTransformer.yuv420To(y, u, v, width, height, GlobalState.YUV_FORMAT.YUV420);
                    NativePlayer.i420ToBitmap(yuvData,
                            width,
                            height,
                            previewBitmap);
                    // While paused, PreviewManager is neither resumed nor fed.
                    if (!isPause) {
                        PreviewManager.getInstance().onResume();
                        PreviewManager.getInstance().onPreviewData(y, u, v, width, height, false);
                    }

                    if (previewBitmap != null) {
                        // Only the first frame sets isPreviewing and notifies the listener; later
                        // frames skip this.
                        if (!isPreviewing) {
                            isPreviewing = true;
                            listener.onPreviewing();
                        }
                        // The bitmap has already been refreshed above, so skipping the post still
                        // lets the running redraw show the newest pixels.
                        if (isDecode) return;
                        // View changes go through the handler rather than running here on the
                        // callback's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isDecode = true;
                                try {
                                    videoWidth = previewBitmap.getWidth();
                                    videoHeight = previewBitmap.getHeight();
                                    imageView.setImageBitmap(previewBitmap);
                                } catch (Exception e) {
                                    DDLog.e("jpeg 解析出错" + e.getMessage());
                                }
                                isDecode = false;
                            }
                        });
                    }
                } catch (Exception e) {
                    DDLog.e("yuv 解析出错" + e.getMessage());
                }
            }
        });
        UdpReceiveParser.getInstance().addCallback(parseResultListener);
        UdpCommander.getInstance().setConnectListener(new UdpCommander.OnConnectListener() {
            @Override
            public void onConnect() {
                // As soon as the UDP link reports a connection, the open command goes out over
                // TCP.
                TcpClient.getInstance().send(OPEN_LIGHT);
            }

            @Override
            public void onDisconnect() {
                // On link loss the preview is marked stopped and any recording is ended, so
                // actions gated on isPreviewing are refused until frames arrive again.
                if (isPreviewing) {
                    isPreviewing = false;
                    listener.onPreviewStop();
                }
                stopRecording();
            }
        });
    }

    @Override
    public void switchAudio(boolean isOpenAudio) {

    }

    @Override
    public void switchResolution() {

    }


    /**
     * Focus mode crops the frame to fill the view (CENTER_CROP) instead of stretching it (FIT_XY).
     * The change is applied at once through preview().
     */
    public void setFocus(boolean focus) {
        this.isFocus = focus;
        preview();
    }

    /**
     * Looks up imgVideo again, e.g. after the layout is replaced, and reapplies zoom, mirror, crop
     * and the last frame to the new view.
     */
    public void resetPreview() {
        imageView = activity.findViewById(R.id.imgVideo);
        preview();
    }

    private void preview() {
        // Nothing is applied until a frame exists, nor while the bitmap is recycled.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            if (imageView != null) {
                imageView.setScaleX(isMirror ? -scaleValue : scaleValue);
                imageView.setScaleY(scaleValue);
                imageView.setScaleType(isFocus && imageView != null ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(previewBitmap);
            }
        }
    }

    private void onCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (listener != null && !isPreviewing) {
            DDLog.w( "start preview........");
            isPreviewing = true;
            listener.onPreviewing();
        }
        if (!isPause) {
            PreviewManager.getInstance().onResume();
            PreviewManager.getInstance().onPreviewData(y, u, v, width, height, false);
        }
    }

    /**
     * Events raised to the screen. Only onPreviewing and onPreviewStop are called from this class.
     */
    public interface OnWifiCameraEventListener {
        void onPreviewing();

        void onPreviewStop();

        void onPreviewStart();

        void onSingleTouch();

        void onNormal();

        void onLowPower();
    }

    @Override
    public synchronized void startPreview() {
        if (playThread == null) {
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isDestroy) {
                        try {
                            Thread.sleep(100);
                            if (isPause || isDestroy) continue;
                            if (isRequest) continue;
                        } catch (Exception e) {
                            DDLog.e("发生错误3:" + e.getMessage());
                        }
                    }
                }
            });
            playThread.start();
        }
    }

    @Override
    public void saveVideoToGallery() {

    }


    @Override
    public void stopPreview(final OnPreviewCloseListener onPreviewCloseListener) {
        // Stops native playback and recording, then notifies the screen and then the optional
        // caller. isPreviewing is left unchanged, so the next frame does not fire onPreviewing
        // again.
        NativePlayer.stopPlay();
        stopRecording();
        if (listener != null) {
            listener.onPreviewStop();
        }
        if (onPreviewCloseListener != null) {
            onPreviewCloseListener.onClosed();
        }
    }

    @Override
    public void startRecording(OnRecordingStateListener recordingStateListener) {

        // Records only while frames are flowing, at the size held in GlobalState.resolution. With
        // no preview the call does nothing and the listener is never told.
        if (isPreviewing) {
            PreviewManager.getInstance().startRecord(0, GlobalState.resolution.getWidth(), GlobalState.resolution.getHeight(), recordingStateListener);
        }


    }


    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();

    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    /**
     * 拍照
     */
    @Override
    public void takePicture(OnTakePhotoStateListener takePhotoStateListener) {
        // Like recording, a photo is taken only while preview is active, at the global resolution.
        if (isPreviewing) {
            PreviewManager.getInstance().takePhoto(GlobalState.resolution.getWidth(), GlobalState.resolution.getHeight(), takePhotoStateListener);
        }
    }

    @Override
    public void rotateVideo() {
        if (isPreviewing) {
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public void onActivityResume() {
        // Clears the pause flag; startPreview starts a thread only the first time it is called.
        isPause = false;
        startPreview();

    }

    @Override
    public void onActivityPause() {
        // isPause is set before stopping, so frames that still arrive are not handed to
        // PreviewManager while it pauses.
        isPause = true;
        stopPreview(null);
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        //关闭回调监听
        UdpReceiveParser.getInstance().removeCallback(parseResultListener);
        stopPreview(null);
        // The polling thread leaves its loop within one 100 ms sleep.
        isDestroy = true;
        // Sent after the preview has stopped, through the same TCP client that sent the open
        // command.
        TcpClient.getInstance().send(CLOSE_LIGHT);
        // The singletons let go of this screen's listeners.
        NativePlayer.setYuvListener(null);
        UdpCommander.getInstance().setConnectListener(null);
    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void setMirror(boolean mirror) {
        isMirror = mirror;
        // A negative X scale mirrors the image horizontally; the zoom keeps its size.
        if (imageView != null)
            imageView.setScaleX(isMirror ? -scaleValue : scaleValue);
    }

    @Override
    public boolean isMirror() {
        return isMirror;
    }

    //UDP返回
    private UdpReceiveParser.onParseResultListener parseResultListener = new UdpReceiveParser.onParseResultListener() {

        // Decodes each JPEG packet on the handler thread into a new previewBitmap. It shows the
        // bitmap with the current zoom, mirror and crop through preview(), then passes it to
        // NativePlayer.bitmapToI420.
        @Override
        public void onJpegData(final byte[] data, short len) {
            // The first packet marks the preview active, the same as on the YUV path.
            if (!isPreviewing) {
                isPreviewing = true;
                listener.onPreviewing();
            }
            // A packet that arrives while a decode is running is dropped without being decoded.
            if (isDecode) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isDecode = true;
                    try {
                        previewBitmap = BitmapHelper.asBitmap(data);

                        videoWidth = previewBitmap.getWidth();
                        videoHeight = previewBitmap.getHeight();
                        preview();
                        NativePlayer.bitmapToI420(previewBitmap,
                                previewBitmap.getWidth(),
                                previewBitmap.getHeight());
                    } catch (Exception e) {
                        DDLog.e("jpeg 解析出错" + e.getMessage());
                    }
                    isDecode = false;
                }
            });
        }

        @Override
        public void onBattery(int battery, int remainTime) {
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        }

        @Override
        public void onLowPower() {
        }


    };
    /**
     * Zoom factor shared by preview(), setMirror and the scale methods, kept between 1 and 4.
     */
    private float scaleValue = 1f;


    /**
     * Zooms in steps of 0.4, clamped at 4. Starting from 1 it goes 1.4, 1.8, … 3.8, then 4.2,
     * which is clamped to 4. Both axes get the same scale, X negated while mirrored.
     */
    public void scaleToBig(Integer scalePercent) {
        // Zoom changes only while frames flow; otherwise the call does nothing.
        if (isPreviewing) {
            if (scaleValue < 4) {
                scaleValue += 0.4;
            }
            if (scaleValue >= 4) {
                scaleValue = 4;
            }
            imageView.setScaleX(isMirror ? -scaleValue : scaleValue);
            imageView.setScaleY(scaleValue);
        }
    }

    /**
     * Steps down by 0.4 and clamps at 1. From 4 it goes 3.6, 3.2, … 1.2, then about 0.8, which is
     * clamped to 1.
     */
    public void scaleToSmall(Integer scalePercent) {

        if (isPreviewing) {
            if (scaleValue > 1) {
                scaleValue -= 0.4;
            }
            if (scaleValue <= 1) {
                scaleValue = 1;
            }
            imageView.setScaleX(isMirror ? -scaleValue : scaleValue);
            imageView.setScaleY(scaleValue);
        }
    }


}
