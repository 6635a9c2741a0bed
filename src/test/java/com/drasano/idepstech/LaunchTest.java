/*
 * Walks the launcher path through Splash, Enter and the home screen and prints each screen it
 * reaches. It then connects the camera and waits for the battery readout before checking the
 * connected tip. The printed lines only trace the run in the test output, and the assertions alone
 * decide whether the test passes.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sz.app.ConnectActivity;

import org.junit.Test;

/** Starts the app from its launcher and walks the screens it reaches (README's start command). */
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherReachesTheConnectedHomeScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to SplashActivity, so the test also checks which
        // activity the manifest marks as the launcher.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = launch(SplashActivity.class, launch);
        System.out.println("screen: Splash");
        idleFor(1000);
        // After one second Splash must have finished itself, not merely started the next screen.
        assertTrue(splash.isFinishing());
        EnterActivity enter = follow(splash, EnterActivity.class);
        System.out.println("screen: Enter");
        click(enter, R.id.btn_enter_device);
        ConnectActivity home = follow(enter, ConnectActivity.class);
        TextView tip = home.findViewById(R.id.tv_connect_tip);
        System.out.println("screen: ConnectActivity: " + tip.getText());

        connectCamera();
        // The test waits for both the visible layout and non-empty power text, because the battery
        // values arrive after the link comes up.
        waitFor("the battery", () -> home.findViewById(R.id.layout_battery).getVisibility() == View.VISIBLE
                && ((TextView) home.findViewById(R.id.tv_remain_power)).getText().length() > 0);
        System.out.println("screen: ConnectActivity: " + tip.getText() + ", battery "
                + ((TextView) home.findViewById(R.id.tv_remain_power)).getText() + " "
                + ((TextView) home.findViewById(R.id.tv_remain_time)).getText());
        assertEquals(home.getString(R.string.txt_already_connect_product), tip.getText().toString());
    }
}
