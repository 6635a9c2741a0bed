/*
 * Runs the Wi-Fi camera preview screen and routes most button taps through one ScaleClickListener,
 * which acts on the view id and hands photo, recording, focus and mirror requests to
 * WifiCameraController. Recording callbacks become Handler messages, so the timer text and the
 * record button change only on the handler's thread. Low-power notices from UdpReceiveParser show
 * a throttled, animated image, which is hidden again when NetworkStateReceiver reports a
 * disconnect. An orientation change re-inflates the layout and rebinds every view through
 * initView, then reapplies the focus, mirror and orientation state kept in fields. onDestroy
 * removes the listeners registered during onCreate.
 */
package com.drasano.idepstech.btcam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.listeners.ScaleClickListener;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.GalleryActivity;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.R;
import com.drasano.idepstech.Setting1Activity;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.PermissionUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.udp.UdpReceiveParser;

import notchtools.geek.com.notchtools.NotchTools;

public class CamActivity extends BaseActivity implements UdpReceiveParser.onParseResultListener {
    //camera controller
    private WifiCameraController cameraController;
    /**
     * Message codes that the recording callbacks in record() post to handler; handleMessage
     * switches on them.
     */
    private final int MSG_RECORD_START = 100;
    private final int MSG_RECORDING = 101;
    private final int MSG_RECORD_END = 102;
    private final int MSG_RECORD_ERROR = 103;
    private ImageView showVideoView;  //preview data view
    private ImageView imgLowPower; //tip low power view
    private TextView tvFocusPreview;
    private TextView tvWideAnglePreview;
    private RelativeLayout layoutFocusPreview;
    private RelativeLayout layoutWidePreview;
    private ImageView btnPreviewOri;
    private ImageView btnBack;
    private ImageView btnTakePhoto;
    private ImageView btnRecord;
    private ImageView btnFile;
    private ImageView btnMirror;
    private TextView tvRecordTime;
    /**
     * These flags live in fields so the state survives the view rebinding in
     * onConfigurationChanged and can be reapplied there; isLandScreen starts false to match the
     * portrait layout inflated in onCreate.
     */
    private boolean isFocusPreview = false;
    private boolean isLandScreen = false;
    private boolean isMirror = false;   //video mirror  false出图正常，true出回调镜像图
    private long lowPowerAnimTime = 0;    //last time the low power animation was started
    /**
     * Kept as a field so onDestroy can unregister the same instance that initController
     * registered.
     */
    private NetworkStateReceiver.onWifiCameraConnectListener connectListener;


    /**
     * 相机状态监听
     */
    private WifiCameraController.OnWifiCameraEventListener wifiCameraEventListener = new WifiCameraController.OnWifiCameraEventListener() {
        @Override
        public void onSingleTouch() {
        }

        @Override
        public void onLowPower() {
        }

        @Override
        public void onNormal() {
        }

        @Override
        public void onPreviewStart() {
        }

        @Override
        public void onPreviewing() {

        }

        @Override
        public void onPreviewStop() {
        }
    };

    /**
     * 界面点击监听
     */
    private ScaleClickListener scaleClickListener = new ScaleClickListener() {
        @Override
        public void click(View v) {

            // Only the ids below are acted on; a click from any other view is ignored.
            int i = v.getId();

            if (i == R.id.preview_oritation) {
                // Only the orientation is requested here; isLandScreen, the layout and the button
                // icon change later, when onConfigurationChanged receives the new configuration.
                if (isLandScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (i == R.id.btn_mirror) {
                // The flag is flipped before it goes to the controller, so the controller and the
                // icon from setMirrorView both get the new value.
                isMirror = !isMirror;
                cameraController.setMirror(isMirror);
                setMirrorView();
            } else if (i == R.id.camera_back) {
                finish();
            } else if (i == R.id.camera_photo) {
                takePhoto();
            } else if (i == R.id.camera_video) {
                record();
            } else if (i == R.id.camera_file) {
                startActivity(new Intent(CamActivity.this, GalleryActivity.class));
            } else if (i == R.id.camera_setting) {
                startActivity(new Intent(CamActivity.this, Setting1Activity.class));
            }
        }
    };

    /**
     * The Handler is created in a field initializer and uses the looper of the thread that builds
     * the activity, so the view updates below run there; returning false still lets the Handler's
     * own handleMessage run after the callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == MSG_RECORDING) { //正在录制
                int recordSecond = msg.arg1;
                String recordTime = FormatUtil.getFormatTime(recordSecond);
                if (tvRecordTime.getVisibility() != View.VISIBLE) {
                    tvRecordTime.setVisibility(View.VISIBLE);
                }
                tvRecordTime.setText(recordTime);
                // The record button, disabled at the start, is enabled here only once progress
                // reaches 2 seconds. For example, ticks 0 and 1 leave it untouched and tick 2
                // enables it.
                if (recordSecond >= 2) {
                    btnRecord.setEnabled(true);
                    btnRecord.setClickable(true);
                }
            } else if (msg.what == MSG_RECORD_START) {

                // When a recording starts, the timer resets and the record button is locked, so a
                // quick second tap cannot call stopRecording before the lock is lifted.
                tvRecordTime.setVisibility(View.VISIBLE);
                tvRecordTime.setText("00:00:00");
                btnRecord.setEnabled(false);
                btnRecord.setClickable(false);

            } else if (msg.what == MSG_RECORD_END) { //录制完毕
                DDLog.i(" 录制结束 ");
                // INVISIBLE keeps the timer's layout space, unlike the GONE set in initView.
                tvRecordTime.setVisibility(View.INVISIBLE);
                tvRecordTime.setText("00:00:00");
                btnRecord.setEnabled(true);
                btnRecord.setClickable(true);

            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview_port);
        initView();
        initController();
        // Paired with removeCallback in onDestroy, so the singleton parser stops calling this
        // activity once it is gone.
        UdpReceiveParser.getInstance().addCallback(this);
    }

    private void initView() {

        // initView runs from onCreate and again after each orientation change, so every view field
        // and click listener is rebound to the newly inflated layout, and the low-power image and
        // record timer start hidden each time.
        showVideoView = findViewById(R.id.imgVideo);
        imgLowPower = findViewById(R.id.img_low_power);
        dismissLowPowerImg();

        tvRecordTime = findViewById(R.id.tvRecordTime);
        tvRecordTime.setVisibility(View.GONE);

        btnBack = findViewById(R.id.camera_back);
        btnBack.setOnClickListener(scaleClickListener);

        btnTakePhoto = findViewById(R.id.camera_photo);
        btnTakePhoto.setOnClickListener(scaleClickListener);
        btnRecord = findViewById(R.id.camera_video);
        btnRecord.setOnClickListener(scaleClickListener);
        btnFile = findViewById(R.id.camera_file);
        btnFile.setOnClickListener(scaleClickListener);
        findViewById(R.id.camera_setting).setOnClickListener(scaleClickListener);
        tvFocusPreview = findViewById(R.id.btn_focus_preview);

        tvWideAnglePreview = findViewById(R.id.btn_wide_angle_preview);
        layoutWidePreview = findViewById(R.id.layout_wild_preview);
        layoutFocusPreview = findViewById(R.id.layout_focus_preview);
        layoutWidePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusPreview(false);
            }
        });
        layoutFocusPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusPreview(true);
            }
        });
        btnPreviewOri = findViewById(R.id.preview_oritation);
        btnPreviewOri.setOnClickListener(scaleClickListener);
        DDLog.e("initView");
        btnMirror = findViewById(R.id.btn_mirror);
        btnMirror.setOnClickListener(scaleClickListener);
        // The extra top padding applies only in portrait. For example, a 72 px status bar with 20
        // dp converted by UnitUtil to 60 px gives a top padding of 132 px and 60 px on the other
        // sides.
        if (!isLandScreen) {
            int statusHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
            if (statusHeight > 0) {
                int padding = UnitUtil.dp2px(20);
                btnBack.setPadding(padding, statusHeight + padding, padding, padding);
                tvRecordTime.setPadding(padding, statusHeight + padding, padding, padding);
                imgLowPower.setPadding(padding, statusHeight + padding, padding, padding);
            }
        }
    }

    private void initController() {
        cameraController = new WifiCameraController(this, wifiCameraEventListener);
        // Removed in onDestroy.
        NetworkStateReceiver.getInstance().addWifiCameraConnectListener(connectListener = new NetworkStateReceiver.onWifiCameraConnectListener() {
            @Override
            public void onDevConnectState(boolean isConnect) {
                // Only a disconnect is acted on, and it clears the low-power image. The change is
                // posted with runOnUiThread because the receiver's calling thread is not fixed
                // here.
                if (!isConnect){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLowPowerImg();
                        }
                    });
                }
            }

            @Override
            public void onConnectError() {

            }
        });
    }


    /**
     * show low power
     */

    private synchronized void showLowPowerImg() {
        if (imgLowPower != null) {
            // Restarts the animation at most once per second. For example, calls at 0, 400 and
            // 1200 ms animate at 0 and 1200, and the 400 ms call does nothing.
            if (System.currentTimeMillis() - lowPowerAnimTime >= 1000) {
                imgLowPower.setVisibility(View.VISIBLE);
                AnimationUtil.alpha(imgLowPower);
                lowPowerAnimTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Shares the activity lock with showLowPowerImg, so a show and a dismiss never run on top of
     * each other.
     */
    private synchronized void dismissLowPowerImg() {
        if (imgLowPower != null) {
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }


    /**
     * take photo
     */
    private void takePhoto() {
        // Without write permission the request is raised and the method returns, so the user must
        // tap again after granting it.
        if (!checkPermission())return;
        cameraController.takePicture(new OnTakePhotoStateListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onTakePhoto(boolean isSuccess) {
                // Only a successful capture shows a toast, posted to the UI thread; a failed
                // capture and onError give no feedback.
                if (isSuccess) {
                    FileManager.getInstance().init();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CamActivity.this, getResources().getString(R.string.txt_take_photo_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * record process
     */
    private void record() {
        if (!checkPermission())return;
        // The same button starts recording or stops it, depending on PreviewManager's current
        // recording state.
        if (!PreviewManager.getInstance().isRecord()) {
            cameraController.startRecording(new OnRecordingStateListener() {
                @Override
                public void OnRecordStart() {
                    handler.sendEmptyMessage(MSG_RECORD_START);
                }

                @Override
                public void OnRecordProgress(int second) {
                    // Each progress tick carries its elapsed seconds in arg1, which handleMessage
                    // formats for the timer.
                    Message message = new Message();
                    message.what = MSG_RECORDING;
                    message.arg1 = second;
                    handler.sendMessage(message);
                }

                @Override
                public void OnRecordEnd() {
                    // FileManager is re-initialised before the end message is posted.
                    FileManager.getInstance().init();
                    handler.sendEmptyMessage(MSG_RECORD_END);
                }

                @Override
                public void onError(String message) {
                    // Frees the record button that the start disabled.
                    handler.sendEmptyMessage(MSG_RECORD_END);
                }

                @Override
                public void onRecordResolutionChanged() {

                }
            });
        } else {
            cameraController.stopRecording();
        }
    }


    /**
     * check storage permission
     */
    private boolean checkPermission() {
        // Returns the state from before any request, so the first call without permission is
        // always false, even if the user grants it right away.
        boolean hasPermission = PermissionUtil.hasWritePermission(this);
        if (!hasPermission) {
            PermissionUtil.requestWritePermission(this);
            Toast.makeText(this, getResources().getString(R.string.txt_agree_permission), Toast.LENGTH_LONG).show();
        }
        return hasPermission;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause, resume and destroy lifecycle steps to the controller.
        cameraController.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraController.onActivityResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UdpReceiveParser.getInstance().removeCallback(this);
        // Removes the listener that initController registered with the NetworkStateReceiver
        // singleton.
        NetworkStateReceiver.getInstance().removeCallback(connectListener);
        cameraController.onActivityDestroy();
    }

    private void setFocusPreview(boolean isFocus) {
        // The chosen tab gets black text and a half-rounded background, and the other tab loses
        // its background and takes the splash colour.
        if (isFocus) { //focus preview
            tvWideAnglePreview.setTextColor(getResources().getColor(R.color.color_splash_bg));
            layoutWidePreview.setBackground(null);

            tvFocusPreview.setTextColor(getResources().getColor(R.color.BLACK));
            // Landscape with Chinese strings uses the top and bottom half-corner shapes; every
            // other case uses the left and right ones.
            layoutFocusPreview.setBackgroundResource(isLandScreen && isCN() ? R.drawable.bg_half_corner_bottom : R.drawable.bg_half_corner_right);
        } else { //wide angle preview
            tvWideAnglePreview.setTextColor(getResources().getColor(R.color.BLACK));
            layoutFocusPreview.setBackground(null);

            tvFocusPreview.setTextColor(getResources().getColor(R.color.color_splash_bg));
            layoutWidePreview.setBackgroundResource(isLandScreen && isCN() ? R.drawable.bg_half_corner_top : R.drawable.bg_half_corner_left);
        }
        isFocusPreview = isFocus;
        // The field is stored before the controller is told, so a later onConfigurationChanged
        // reapplies the last choice.
        cameraController.setFocus(isFocusPreview);
    }

    private void setOrientationBtn() {
        btnPreviewOri.setImageResource(isLandScreen ? R.mipmap.img_btn_rotate_screen_port : R.mipmap.img_btn_rotate_screen_land);
    }

    private void setMirrorView() {
        btnMirror.setImageResource(isMirror ? R.mipmap.zhuan_icon_sel : R.mipmap.zhuan_icon);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is picked from the new orientation, then initView rebinds the fresh views
        // before resetPreview and the stored state are applied to them.
        isLandScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setContentView(isLandScreen ? R.layout.activity_camera_preview_land : R.layout.activity_camera_preview_port);
        initView();
        cameraController.resetPreview();
        setOrientationBtn();
        setFocusPreview(isFocusPreview);
        setMirrorView();
    }

    @Override
    protected boolean isCN() {
        // True only when the string resource resolved for the current configuration equals the
        // literal, so it follows the loaded string set.
        return getResources().getString(R.string.txt_language_temp).equals("语言");
    }


    @Override
    public void onLowPower() {
        // The parser's callback thread is not fixed here, so the image change is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DDLog.e("low power");
                showLowPowerImg();
            }
        });

    }

    @Override
    public void onBattery(int battery, int remainTime) {
    }

    @Override
    public void onJpegData(byte[] data, short len) {

    }
}
