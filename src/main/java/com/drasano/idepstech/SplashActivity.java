/*
 * Shows a full-screen splash layout, stores the screen size in GlobalState, and after one second
 * opens EnterActivity and closes itself.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_splash);
        configScreenSize();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, EnterActivity.class));
                // Finishing removes the splash from the back stack, so pressing back from
                // EnterActivity does not come back here.
                finish();
            }
        }, 1000);
    }

    public void configScreenSize() {

        int orientation = this.getResources().getConfiguration().orientation;
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Stores the size in landscape order whatever the orientation: a 1080×2340 portrait screen
        // gives screenWidth 2340 and screenHeight 1080.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = metrics.heightPixels;
            GlobalState.screenHeight = metrics.widthPixels;
        } else {
            GlobalState.screenWidth = metrics.widthPixels;
            GlobalState.screenHeight = metrics.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
