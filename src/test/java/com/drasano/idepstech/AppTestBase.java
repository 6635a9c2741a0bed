package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.btcam.CamActivity;
import com.drasano.tcp.TcpClient;
import com.drasano.udp.UdpCommander;
import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.Resolution;
import com.sz.app.ConnectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AccountServer;
import standin.DeviceServer;

/**
 * Runs the app as its user would: screens start from the intents the app itself sends, the
 * device and account stand-ins answer on 127.0.0.1 (device.ip, set by the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The camera wifi's DHCP gateway, 192.168.1.1, as the int DhcpInfo holds. */
    static final int CAMERA_GATEWAY = (1 << 24) | (1 << 16) | (168 << 8) | 192;

    Application app;
    /** The home screen and camera screen that the last openCamera or fromMenu went through. */
    ConnectActivity home;
    ActivityController<CamActivity> camera;

    @BeforeClass
    public static void startStandIns() throws Exception {
        DeviceServer.start();
        AccountServer.start(java.net.URI.create(System.getProperty("server.url")).getPort());
    }

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new Application, but the app's singletons and statics live on: reset
        // them as a new process would have them, and let the receiver register with this App.
        GlobalState.isDevConnected = false;
        GlobalState.isWifiConnected = false;
        GlobalState.wifiDeviceConfig = null;
        GlobalState.usbDeviceConfig = null;
        GlobalState.resolution = new Resolution(640, 480);
        NetworkStateReceiver receiver = NetworkStateReceiver.getInstance();
        boolean registered = false;
        for (Object wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= ((org.robolectric.shadows.ShadowApplication.Wrapper) wrapper).broadcastReceiver == receiver;
        }
        if (!registered) {
            Field field = NetworkStateReceiver.class.getDeclaredField("isRegister");
            field.setAccessible(true);
            field.set(receiver, false);
            receiver.register(app);
        }
    }

    @After
    public void closeLinks() {
        if (camera != null) camera.pause().stop().destroy();
        UdpCommander.getInstance().disconnect();
        TcpClient.getInstance().close();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The intent of the activity that `from` started last, checked for its type. */
    static Intent next(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity that `from` started last, as the system would, and checks its type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return launch(type, next(from, type));
    }

    /** The home screen, its agreement accepted before, with its left menu open. */
    ConnectActivity openMenu() {
        SPHelper.getInstance().setAgree(true);
        home = launch(ConnectActivity.class);
        click(home, R.id.btn_open_left_menu);
        return home;
    }

    /** Home -> left menu -> the row: the screen it starts. */
    <T extends Activity> T fromMenu(int row, Class<T> type) {
        click(openMenu(), row);
        return follow(home, type);
    }

    /** Home -> start button (the phone on the camera's wifi) -> the camera screen, once it shows a frame. */
    CamActivity openCamera() throws Exception {
        SPHelper.getInstance().setAgree(true);
        home = launch(ConnectActivity.class);
        connectCamera();
        click(home, R.id.btn_connect_product);
        camera = Robolectric.buildActivity(CamActivity.class, next(home, CamActivity.class)).setup();
        CamActivity cam = camera.get();
        waitFor("the live picture", () -> shown(cam) != null);
        return cam;
    }

    /** The camera screen's settings button: the intent it sends. */
    Intent cameraSettings() throws Exception {
        CamActivity cam = openCamera();
        click(cam, R.id.camera_setting);
        return next(cam, Setting1Activity.class);
    }

    static Bitmap shown(CamActivity cam) {
        ImageView view = cam.findViewById(R.id.imgVideo);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    /** The phone joins (true) or leaves (false) the camera's wifi: DHCP gateway, network, broadcast. */
    void setCameraWifi(boolean on) throws Exception {
        if (!on) {
            // Out of the camera's wifi, its frames stop: let the last ones in flight arrive first.
            DeviceServer.stop();
            Thread.sleep(200);
            idle();
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = on ? CAMERA_GATEWAY : 0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver marks the camera wifi up after its 2 s fallback.
        idleFor(2500);
        if (!on) DeviceServer.start();
    }

    /** Joins the camera's wifi and waits for the first frame of the device stand-in. */
    void connectCamera() throws Exception {
        setCameraWifi(true);
        waitFor("the device's first frame", () -> GlobalState.isDevConnected);
    }
}
