/*
 * A base activity that shared screens build on. On create it keeps the screen on, applies the
 * chosen language and listens for language changes. It registers for camera connection events in
 * onStart, and in onDestroy it drops the dialog and both registrations. It also offers a storage
 * permission request with an onPermissionAgree hook, bar and fullscreen setup, a lazy loading
 * dialog, hiding the keyboard on outside taps, and a double back press to exit on the main
 * screens. getResources pins the font scale to 1.0, so text size does not follow the system
 * setting.
 */
package com.drasano.idepstech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.LoadingDialog;
import com.sz.app.ConnectActivity;

import notchtools.geek.com.notchtools.NotchTools;

public class BaseActivity extends Activity implements OnLanguageChangedListener, NetworkStateReceiver.onWifiCameraConnectListener {
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮，防止锁屏。
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The language is applied during create, and the listener added here is removed in
        // onDestroy, so the activity is not kept in the listener list after it is gone.
        MultiLanguageUtil.onActivityCreate(this);
        MultiLanguageUtil.addLanguageChangedListener(this);
        DDLog.e(getClass().getSimpleName() + " onCreate");
    }

    /**
     * Runs only above API 22. On API 22 and below nothing happens and onPermissionAgree is not
     * called. If write access is already granted, the hook runs at once; otherwise the request
     * uses code 100, which onRequestPermissionsResult checks.
     */
    public void requestPermissions() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {//23
            if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                }
            } else onPermissionAgree();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != 100) return;
        // Only the first result, the write permission, decides the outcome. A denial asks again
        // straight away while the system still shows the prompt; a denial for good, or a
        // cancelled request with no results, asks no more.
        boolean isAgree = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!isAgree) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0
                    && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }
        } else onPermissionAgree();
    }

    /**
     * An empty hook that subclasses override. It runs when write access is already granted or has
     * just been granted.
     */
    public void onPermissionAgree() {
    }

    public void setFullscreen() {
        setBarState(true, false);
    }

    public void setStateBarShow(boolean show) {
        setBarState(false, show);
    }

    /**
     * On API 26 and above, the notch helper runs first, and any exception it throws is ignored.
     * Fullscreen hides both bars; otherwise all bars are shown, or only the status bar is hidden,
     * and the navigation bar turns gray.
     */
    private void setBarState(boolean isFullscreen, boolean isStatusBarShow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotchTools.getFullScreenTools().fullScreenUseStatus(this);
            } catch (Exception e) {
            }
        }
        if (isFullscreen) {
            ImmersionBar.with(this)
                    .hideBar(BarHide.FLAG_HIDE_BAR).init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isStatusBarShow ?
                            BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .navigationBarColor(R.color.color_nav_gray)
                    .init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start but removed only in onDestroy, so connection events keep
        // arriving while the activity is stopped.
        NetworkStateReceiver.getInstance().addWifiCameraConnectListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DDLog.e(getClass().getSimpleName() + " OnResume");

    }

    @Override
    protected void onPause() {
        super.onPause();
        DDLog.e(getClass().getSimpleName() + " onPause");
    }

    /**
     * The dialog is created on first use and then reused, so repeated calls show the same
     * instance.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so the dialog is not left attached to a window that is
        // going away.
        dismissLoadingDialog();
        NetworkStateReceiver.getInstance().removeCallback(this);
        MultiLanguageUtil.removeListener(this);
        DDLog.e(getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLanguageChanged() {
        // The splash screen ignores language changes. ConnectActivity finishes instead of
        // rebuilding, and every other screen recreates so its resources load again in the new
        // language.
        if (this instanceof SplashActivity) return;
        if (BaseActivity.this instanceof ConnectActivity)//主页
            finish();
        else recreate();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected, and every event still goes to the normal dispatch.
        // viewBeClicked gets the raw coordinates, and the keyboard is hidden only when the focused
        // view is an EditText.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();//返回本activity中当前获得焦点的view
            viewBeClicked(ev.getX(), ev.getY());
            if (v instanceof EditText)
                hideKeyboard(ev, v, this);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * An empty hook for subclasses, called on each finger down before the event is dispatched.
     */
    public void viewBeClicked(float x, float y) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the splash screen reacts: when it is brought back with an "exit" extra set to true,
        // it finishes.
        if (this instanceof SplashActivity) {
            if (intent != null && intent.getBooleanExtra("exit", false)) {
                finish();
            }
        }
    }

    //==========================退出应用===================================
    private long exitTime;

    @Override
    public void onBackPressed() {
        // On these two screens, two back presses within 2000 ms exit the app. exitTime starts at
        // 0, so the first press always shows the toast.
        if (this instanceof ConnectActivity || this instanceof RegisterActivity) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                MyToast.showWarn(this, getResources().getString(R.string.txt_press_again_to_exit_app));
                exitTime = System.currentTimeMillis();
            } else {
                ActivityController.getInstance().exitApp();
            }
        } else super.onBackPressed();
    }
    //================================关闭软键盘===================

    /**
     * 判断点击位置是否在控件外
     */
    protected boolean isClickedOutSide(View v, float x, float y) {
        // The bounds are strict, so a point exactly on an edge counts as outside. Example: left 10
        // and width 100 give an inside range of 11 to 109 for x, so x = 10 returns true.
        int[] l = {0, 0};
        v.getLocationInWindow(l);
        int left = l[0], top = l[1], bottom = top + v.getHeight(), right
                = left + v.getWidth();
        return !((x > left) && (x < right) && (y > top) && (y < bottom));
    }

    /**
     * Unlike isClickedOutSide, the edges count as inside here: with left 10 and width 100, x = 10
     * or 110 keeps the keyboard open. Any exception is printed and swallowed.
     */
    public static void hideKeyboard(MotionEvent event, View view, Activity activity) {
        try {
            if (view != null && view instanceof EditText) {
                int[] location = {0, 0};
                view.getLocationInWindow(location);
                //获取现在拥有焦点的控件view的位置，即EditText
                int left = location[0], top = location[1], right = left
                        + view.getWidth(), bottom = top + view.getHeight();
                //判断我们手按下的位置是否在EditText里面，如果不在，则隐藏软键盘
                if (event.getX() < left || event.getX() > right
                        || event.getY() < top || event.getY() > bottom) {
                    IBinder token = view.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(token,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDevConnectState(boolean connected) {
        // The detached flag is cleared only on a disconnect, and only when a device config exists;
        // a connect leaves it as it is.
        if (!connected && GlobalState.wifiDeviceConfig != null) {
            GlobalState.wifiDeviceConfig.isDeviceDetached = false;
        }
    }

    @Override
    public void onConnectError() {
        // The toast is posted to the UI thread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.showWarn(BaseActivity.this, getResources().getString(R.string.txt_cant_get_device_info));
            }
        });

    }

    /**
     * Runs on every resources lookup. Any non-default font scale, such as 1.3, is reset to 1.0,
     * and the configuration is updated in place before returning.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        if (configuration.fontScale != 1.0f) {//非默认值
            configuration.fontScale = 1.0f;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Returns true only when the current locale resolves this string resource to the exact text
     * compared below, so it depends on the translations staying in step.
     */
    protected boolean isCN() {
        String txt = getResources().getString(R.string.txt_language_temp);
        if (txt.equals("语言")) {
            return true;
        } else return false;
    }
}
