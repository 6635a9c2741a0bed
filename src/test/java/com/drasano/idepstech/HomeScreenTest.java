/*
 * Drives the home screen, ConnectActivity, which is reached through Splash, Enter and its button.
 * The tests use DeviceServer for the camera's link, battery values and device info. They cover the
 * agreement and storage-permission dialogs and the picture scan, a quick UDP reconnect, the TCP
 * link closing from the device end, the connected and disconnected Wi-Fi views, the failure toast
 * for device info, the start button, the left menu and the two-press back exit. Tests that change
 * DeviceServer's values or stop it restore them in finally blocks, so later tests find it running
 * as before.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.idepstech.btcam.CamActivity;
import com.drasano.idepstech.btcam.HelpActivity;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.AgreementDialog;
import com.drasano.idepstech.view.ProtocolNotAgreeDialog;
import com.drasano.idepstech.view.ToSystemWifiDialog;
import com.drasano.tcp.TcpClient;
import com.drasano.udp.UdpClient;
import com.drasano.udp.UdpCommander;
import com.ipotensic.baselib.config.GlobalState;
import com.sz.app.ConnectActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.DeviceServer;

/** The home screen (ConnectActivity) reached from the launcher, against the device stand-in. */
public class HomeScreenTest extends AppTestBase {
    /**
     * Each home() call sets this to the Enter screen it passed through, so the back-exit test can
     * check that the screen finishes together with home.
     */
    private EnterActivity enter;

    /** Launcher -> Splash -> (1 s) Enter -> its button -> the home screen. */
    private ConnectActivity home() {
        // Each call starts a fresh Splash from the launcher intent, so calling home() again within
        // one test builds a new home screen and replays its startup dialogs.
        SplashActivity splash = launch(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Splash moves on after one second, so the looper is advanced that far before the test
        // looks for the next started activity.
        idleFor(1000);
        enter = follow(splash, EnterActivity.class);
        click(enter, R.id.btn_enter_device);
        return follow(enter, ConnectActivity.class);
    }

    private static Dialog latestDialog() {
        // This returns the most recently created dialog, which need not still be showing, which is
        // why every use also checks isShowing.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void agreementIsAskedUntilAgreedThenStorageIsAskedAndFilesScanned() throws Exception {
        // On the first home screen, declining the agreement with the negative button must bring up
        // ProtocolNotAgreeDialog.
        home();
        assertTrue(latestDialog() instanceof AgreementDialog && latestDialog().isShowing());
        ((AlertDialog) latestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(latestDialog() instanceof ProtocolNotAgreeDialog && latestDialog().isShowing());

        // A second launch asks again, so a refusal is not remembered as consent.
        ConnectActivity home = home();
        AlertDialog again = (AlertDialog) latestDialog();
        assertTrue(again instanceof AgreementDialog && again.isShowing());
        // A picture is put in place before agreeing so the scan has a file to find, and
        // createNewFile returning true shows the file was not already there.
        File picture = new File(FileManager.getInstance().getPictureDir(), "a.jpg");
        assertTrue(picture.createNewFile());
        again.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Before the permission result arrives the list is still empty, so the scan must wait for
        // the grant and not run on agreement alone.
        assertTrue(FileManager.getInstance().getPictureList().isEmpty());
        // The permission is granted in the shadow application first, and then the result is
        // delivered by hand, because the shadow only records permission requests and doesn't
        // answer them.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(picture.getPath(), FileManager.getInstance().getPictureList().get(0).getFilePath());

        // A third home() must not add any shown dialog, which shows the agreement is now
        // remembered.
        int shown = ShadowDialog.getShownDialogs().size();
        home();
        assertEquals("agreement shown again", shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deniedStorageIsAskedAgainOnlyWhileTheSystemStillAsks() {
        ConnectActivity home = home();
        ((AlertDialog) latestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With the rationale flag true, a denial must lead to a new request, which is a different
        // PermissionsRequest object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The assignment inside the assert moves request to the newest one, so the assertSame
        // below compares against it.
        assertNotSame(request, request = shadowOf(home).getLastRequestedPermission());
        // Denied for good, then a request cancelled with no results: neither asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Empty arrays model a cancelled request, and together with the permanent denial above,
        // neither may lead to another request.
        home.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertSame(request, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void quickUdpReconnectReadsOnceAndTheDeviceClosingTcpIsNoticed() throws Exception {
        // connectCamera brings up the camera's links, and UDP datagrams start arriving.
        connectCamera();
        // UDP goes down and up while its reader is still busy with a datagram.
        CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
        UdpCommander udp = UdpCommander.getInstance();
        // The hook blocks the UDP reader inside a received datagram: the first datagram releases
        // busy and then parks the reader on done, so disconnect and connect run while the old
        // reader is still busy.
        udp.setTestInterface(new UdpCommander.testInterface() {
            public void onSend(byte[] data) {
            }

            public void onRev(byte[] data) {
                busy.countDown();
                try {
                    done.await();
                } catch (InterruptedException e) {
                }
            }
        });
        try {
            assertTrue(busy.await(5, TimeUnit.SECONDS));
            udp.disconnect();
            waitFor("UDP down", () -> !UdpClient.getInstance().isConnected());
            udp.connect();
            waitFor("UDP up", () -> UdpClient.getInstance().isConnected());
        } finally {
            udp.setTestInterface(null);
            done.countDown();
        }
        // The 300 ms gives the released old reader time to return before the threads are counted.
        Thread.sleep(300);
        // This counts live threads with a stack frame in UdpClient's second anonymous class;
        // exactly one is expected, so after the reconnect the old reader must have exited and only
        // the new one may remain.
        long readers = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(UdpClient.class.getName() + "$2"))).count();
        assertEquals(1, readers);
        waitFor("TCP link", () -> TcpClient.getInstance().isConnect());
        // The device's own end of the TCP link closes.
        DeviceServer.stop();
        try {
            waitFor("the TCP link to close", () -> !TcpClient.getInstance().isConnect());
        } finally {
            // DeviceServer is restarted in finally so the tests after this one can reach the
            // device again.
            DeviceServer.start();
        }
    }

    @Test
    public void cameraWifiShowsConnectedStateWithBatteryAndLeavingItDisconnects() throws Exception {
        // DeviceServer reports these values, and the home screen must show them as "57%" and
        // "23min".
        DeviceServer.battery = 57;
        DeviceServer.minutesLeft = 23;
        try {
            ConnectActivity home = home();
            ImageView image = home.findViewById(R.id.img_wifi_connect);
            TextView tip = home.findViewById(R.id.tv_connect_tip);
            View battery = home.findViewById(R.id.layout_battery);
            connectCamera();
            waitFor("TCP link", () -> TcpClient.getInstance().isConnect());
            // getCreatedFromResId tells which mipmap the ImageView holds, which is the only way
            // here to check the connected picture.
            assertEquals(R.mipmap.img_bg_wifi_connected, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(home.getString(R.string.txt_to_start), text(home.findViewById(R.id.btn_connect_product)));
            assertEquals(home.getString(R.string.txt_already_connect_product), text(tip));
            assertEquals(home.getColor(R.color.colorGreen), tip.getCurrentTextColor());
            assertEquals(View.VISIBLE, battery.getVisibility());
            waitFor("battery 57% 23min", () -> text(home.findViewById(R.id.tv_remain_power)).equals("57%")
                    && text(home.findViewById(R.id.tv_remain_time)).equals("23min"));
            // The device config fills in only after the device info arrives, so the test waits for
            // it before reading the model.
            waitFor("the device info", () -> GlobalState.wifiDeviceConfig != null);
            assertEquals("WMS020", GlobalState.wifiDeviceConfig.model);

            // Leaving the camera's Wi-Fi is checked with no waiting, so the flag, the picture, the
            // tip, the battery and the help link must all change as soon as setCameraWifi returns.
            setCameraWifi(false);
            assertFalse(GlobalState.isDevConnected);
            assertEquals(R.mipmap.img_bg_wifi_disconnect, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(home.getString(R.string.txt_phone_to_wifi), text(tip));
            assertEquals(View.GONE, battery.getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.tv_how_connect).getVisibility());
        } finally {
            DeviceServer.battery = 80;
            DeviceServer.minutesLeft = 45;
        }
    }

    @Test
    public void deviceInfoFailureToastsCantGetInfo() throws Exception {
        ConnectActivity home = home();
        // DeviceServer is stopped before the Wi-Fi comes up, so the device-info request fails; the
        // screen must show the toast and leave the config null.
        DeviceServer.stop();
        try {
            setCameraWifi(true);
            waitFor("the toast", () -> home.getString(R.string.txt_cant_get_device_info)
                    .equals(ShadowToast.getTextOfLatestToast()));
            assertNull(GlobalState.wifiDeviceConfig);
        } finally {
            DeviceServer.start();
        }
    }

    @Test
    public void startOpensCameraWhenConnectedElseTheWifiSteps() throws Exception {
        ConnectActivity home = home();
        // While not connected, start opens the Wi-Fi steps dialog, and its button leads to the
        // system Wi-Fi settings.
        click(home, R.id.btn_connect_product);
        Dialog steps = latestDialog();
        assertTrue(steps instanceof ToSystemWifiDialog && steps.isShowing());
        steps.findViewById(R.id.btn_to_wifi_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        click(home, R.id.tv_how_connect);
        // tv_how_connect opens a new ToSystemWifiDialog instead of reusing the earlier instance.
        assertTrue(latestDialog() != steps && latestDialog() instanceof ToSystemWifiDialog && latestDialog().isShowing());

        // Once the camera is connected, the same start button opens CamActivity instead.
        connectCamera();
        click(home, R.id.btn_connect_product);
        follow(home, CamActivity.class);
    }

    @Test
    public void leftMenuOpensClosesAndLeadsToGalleryAndHelp() {
        ConnectActivity home = home();
        View menu = home.findViewById(R.id.layout_left_menu);
        click(home, R.id.btn_open_left_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(home, R.id.btn_gallery);
        follow(home, GalleryActivity.class);
        click(home, R.id.btn_description_book);
        // The instructions button sends "to" as 2 and privacy sends 1, so the help screen receives
        // a value for every entry point.
        assertEquals(2, follow(home, HelpActivity.class).getIntent().getIntExtra("to", -1));
        click(home, R.id.btn_privacy);
        assertEquals(1, follow(home, HelpActivity.class).getIntent().getIntExtra("to", -1));
        // Tapping the blank area beside the open menu hides it again.
        click(home, R.id.layout_blank);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsTheApp() throws Exception {
        ConnectActivity home = home();
        home.onBackPressed();
        assertEquals(home.getString(R.string.txt_press_again_to_exit_app), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2050); // the window is measured in wall-clock time
        // This press comes after the 2 s window, so it counts as a first press again: it shows a
        // second toast and nothing finishes.
        home.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(home.isFinishing());
        // A third press within the window exits, and both home and the Enter screen beneath it
        // finish.
        home.onBackPressed();
        assertTrue(home.isFinishing() && enter.isFinishing());
    }
}
