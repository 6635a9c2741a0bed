/*
 * Drives the app's two settings screens, Setting1Activity from the camera and SettingActivity from
 * the home menu, and checks what they show and what reaches DeviceServer, whose static fields
 * (model, channel, resolution, wifi name and password) both set the device's answers and record
 * what the app sent. GlobalState.wifiDeviceConfig and usbDeviceConfig are static and shared with
 * the app, so tests read them to see the app's view of the device. Device answers arrive
 * asynchronously, so tests wait with waitFor on a visible condition before asserting. Choices are
 * made with pick(), which clicks an entry in the latest dialog's list and reports the entry
 * checked before.
 */
package com.drasano.idepstech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.btcam.HelpActivity;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.UsbDeviceConfig;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.serenegiant.usb.Size;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import standin.DeviceServer;

/** The settings screens, from the home menu and the camera screen, against the device stand-in. */
public class SettingsTest extends AppTestBase {
    /**
     * Read once when the class loads, so resetDevice can restore the address a test changes. The
     * property must be set by then, since System.setProperty throws NullPointerException on a null
     * value.
     */
    private static final String IP = System.getProperty("device.ip");

    /**
     * Runs after every test, so each test starts from model WMS020, channel 6 and 640x480 whatever
     * the one before changed.
     */
    @After
    public void resetDevice() {
        System.setProperty("device.ip", IP);
        DeviceServer.model = "WMS020";
        DeviceServer.channel = 6;
        DeviceServer.resolution = "640x480";
        // Null means no wifi change has reached the device; the validation test relies on it with
        // assertNull after its rejected inputs.
        DeviceServer.wifiName = DeviceServer.wifiPassword = null;
    }

    @Test
    public void deviceInfoShowsChannelAndWifiRowsExceptOnWms010() throws Exception {
        Setting1Activity s = launch(Setting1Activity.class, cameraSettings());
        View channel = s.findViewById(R.id.view_channel_switch), wifi = s.findViewById(R.id.tb_wifi_connect);
        // The rows appear only once the device info has come back, so the test waits rather than
        // asserting at once.
        waitFor("the device info", () -> channel.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, wifi.getVisibility());
        assertEquals(List.of("640x480", "1280x720"), GlobalState.wifiDeviceConfig.wifiSupportResolutionList);
        // The new model matters only once the info is read again; the test toggles the camera wifi
        // off and on and waits for the screen to follow.
        DeviceServer.model = "WMS010";
        setCameraWifi(false);
        setCameraWifi(true);
        waitFor("the WMS010 info", () -> channel.getVisibility() == View.GONE);
        assertEquals(View.GONE, wifi.getVisibility());
    }

    @Test
    public void resolutionPickIsSentAndKept() throws Exception {
        Intent settings = cameraSettings();
        // Waiting before the launch makes the info already present when the screen is created,
        // unlike the first test, where it comes after.
        waitFor("the device info", () -> GlobalState.wifiDeviceConfig != null);
        Setting1Activity s = launch(Setting1Activity.class, settings);
        // Opened after the info came, the screen still gets it: the channel row shows too.
        assertEquals(View.VISIBLE, s.findViewById(R.id.view_channel_switch).getVisibility());
        assertEquals("640x480", text(s, R.id.tv_resolution));
        click(s, R.id.tv_resolution);
        // The dialog had entry 0 (640x480) checked; picking entry 1 chooses 1280x720, which the
        // test then expects at the device, in GlobalState and on the row.
        assertEquals(0, pick(1));
        waitFor("the new resolution", () -> "1280x720".equals(GlobalState.wifiDeviceConfig.curWifiResolution));
        assertEquals("1280x720", DeviceServer.resolution);
        assertEquals("1280x720", text(s, R.id.tv_resolution));
        click(s, R.id.tv_resolution);
        // Reopening the picker shows entry 1 checked, so the choice is kept rather than reset to
        // the first entry.
        assertEquals(1, pick(1));
    }

    @Test
    public void usbResolutionPickSetsTheCurrentSize() throws Exception {
        List<Size> sizes = List.of(new Size(640, 480), new Size(1280, 720));
        // With a usb config present the menu's settings screen shows its resolution row, which
        // stays GONE without one (see the last test).
        GlobalState.usbDeviceConfig = new UsbDeviceConfig(sizes, sizes.get(0));
        SettingActivity s = fromMenu(R.id.btn_setting, SettingActivity.class);
        click(s, R.id.layout_resolution);
        assertEquals(0, pick(1));
        // assertSame checks that the very Size object from the list becomes current, not just an
        // equal one.
        assertSame(sizes.get(1), GlobalState.usbDeviceConfig.getCurSize());
        // Attached while the wifi camera's info is still held, on the camera's settings screen.
        GlobalState.usbDeviceConfig = null;
        Intent settings = cameraSettings();
        waitFor("the device info", () -> GlobalState.wifiDeviceConfig != null);
        // Set after the wifi info has arrived, so both configs are present when the screen opens;
        // the pick then must change the usb size.
        GlobalState.usbDeviceConfig = new UsbDeviceConfig(sizes, sizes.get(0));
        Setting1Activity s1 = launch(Setting1Activity.class, settings);
        click(s1, R.id.tv_resolution);
        assertEquals(0, pick(1));
        assertSame(sizes.get(1), GlobalState.usbDeviceConfig.getCurSize());
    }

    @Test
    public void channelSwitchMovesByFiveAndIsStored() throws Exception {
        DeviceServer.channel = 1;
        Setting1Activity s = connectedForChannel();
        // From channel 1 the taps give 6, then 11, then 6 again: each tap moves by five, and from
        // 11 it goes back down.
        for (int expected : new int[]{6, 11, 6}) {
            tapChannel(s);
            assertEquals(expected, GlobalState.wifiDeviceConfig.curChannel);
            assertEquals(expected, DeviceServer.channel);
            // Each successful switch shows the success text in the latest dialog.
            assertEquals(s.getString(R.string.txt_setting_channel_success), message(ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void channelGoesDownFromSevenAndStaysWhenTheDeviceRefuses() throws Exception {
        DeviceServer.channel = 7;
        Setting1Activity s = connectedForChannel();
        tapChannel(s);
        // From 7 the tap goes down by five to 2.
        assertEquals(2, GlobalState.wifiDeviceConfig.curChannel);
        DeviceServer.channel = 20; // 15 is out of the device's range
        setCameraWifi(false);
        setCameraWifi(true);
        // Waits until the info is back after the toggle, so the next tap starts from channel 20.
        waitFor("the device info", () -> GlobalState.wifiDeviceConfig != null);
        Dialog before = ShadowDialog.getLatestDialog();
        tapChannel(s);
        assertEquals(20, GlobalState.wifiDeviceConfig.curChannel);
        // A refused switch keeps curChannel at 20 and opens no dialog, so the latest dialog is
        // still the earlier one.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void wifiNameAndPasswordAreSentFromTheirPanel() throws Exception {
        Setting1Activity s = connectedPanel();
        // Back while the wifi panel is open returns to the main table instead of closing the
        // screen.
        s.onBackPressed();
        assertEquals(View.VISIBLE, s.findViewById(R.id.table_main).getVisibility());
        assertFalse(s.isFinishing());
        click(s, R.id.tv_wifi_connect);
        reset(s, "Cam_Test", "12345678");
        // Success is signalled only by a toast, so the test waits for its text.
        waitFor("the change", () -> s.getString(R.string.txt_password_change_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cam_Test", DeviceServer.wifiName);
        assertEquals("12345678", DeviceServer.wifiPassword);
        assertEquals(View.VISIBLE, s.findViewById(R.id.table_main).getVisibility());
        setCameraWifi(false);
        click(s, R.id.tv_wifi_connect);
        // With the camera wifi off, the wifi row opens ToWifiSettingDialog instead of the panel,
        // and back then finishes the screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ToWifiSettingDialog);
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    @Test
    public void wifiNameNeeds4To24CharactersPassword8AndFailsWithoutDevice() throws Exception {
        Setting1Activity s = connectedPanel();
        // A three-letter name; a five-character name with spaces, which is still rejected as a
        // name; a valid name with a seven-character password.
        String[][] bad = {{"abc", "12345678"}, {" abc ", "12345678"}, {"abcd", "1234567"}};
        for (String[] wifi : bad) {
            reset(s, wifi[0], wifi[1]);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof CommonDialog && d.isShowing());
            // The expected message follows the password length: with eight characters the name is
            // at fault, otherwise the password.
            assertEquals(s.getString(wifi[1].length() == 8 ? R.string.txt_wifi_name_error
                    : R.string.txt_wifi_password_format_error), message(d));
            d.dismiss();
        }
        // No rejected input reaches the device.
        assertNull(DeviceServer.wifiName);
        // A 24-character name is accepted, so the upper bound is inclusive; an eight-letter
        // password passes too.
        reset(s, "abcdefghijklmnopqrstuvwx", "abcdefgh");
        // On success the panel closes and the main table shows again.
        waitFor("the change", () -> s.findViewById(R.id.table_main).getVisibility() == View.VISIBLE);
        assertEquals("abcdefghijklmnopqrstuvwx", DeviceServer.wifiName);
        click(s, R.id.tv_wifi_connect);
        System.setProperty("device.ip", "127.0.0.250"); // nothing listens there
        reset(s, "Cam_Test", "12345678");
        waitFor("the failure", () -> s.getString(R.string.txt_password_change_failed).equals(ShadowToast.getTextOfLatestToast()));
        // On failure the panel stays open, so the entered values can be retried.
        assertEquals(View.VISIBLE, s.findViewById(R.id.table_change_wifi).getVisibility());
    }

    @Test
    public void languageChoiceIsAppliedAndScreensRecreate() throws Exception {
        // Drop the never destroyed screens of earlier tests.
        Field field = MultiLanguageUtil.class.getDeclaredField("listeners");
        // The listeners set is private and static, so reflection is the only way to clear it
        // before the test.
        field.setAccessible(true);
        ((Set<?>) field.get(null)).clear();
        // The controller is kept because c.get() returns the activity recreated after the language
        // change, not only the first one.
        ActivityController<Setting1Activity> c = Robolectric.buildActivity(Setting1Activity.class, cameraSettings()).setup();
        Setting1Activity first = c.get();
        assertEquals("English", text(first, R.id.tv_language));
        click(first, R.id.tv_language);
        // English was entry 0; entry 1 selects Chinese, which is then applied app-wide.
        assertEquals(0, pick(1));
        assertEquals("中文", MultiLanguageUtil.getCurLanguage(app));
        // The home screen is finished by the language change.
        assertTrue(home.isFinishing());
        assertNotSame(first, c.get());
        assertEquals("中文", text(c.get(), R.id.tv_language));
        // The recreated screen shows its title in the new language, not only the language row.
        assertEquals("设置", text(c.get(), R.id.tv_title));
    }

    @Test
    public void helpAndAgreementOpenHelpAtTheirPage() throws Exception {
        Activity[] screens = {launch(Setting1Activity.class, cameraSettings()), fromMenu(R.id.btn_setting, SettingActivity.class)};
        int[][] rows = {{R.id.tv_help, R.id.tv_agreement}, {R.id.layout_help, R.id.layout_agreement}};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                click(screens[i], rows[i][j]);
                // getNextStartedActivity consumes the intent, so each iteration sees only the
                // activity its own click started.
                Intent intent = shadowOf(screens[i]).getNextStartedActivity();
                assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
                // Help opens page 2 and the agreement page 0; -1 would mean the extra is missing.
                assertEquals(j == 0 ? 2 : 0, intent.getIntExtra("to", -1));
            }
        }
    }

    @Test
    public void settingWifiRowOpensSystemWifiUntilConnected() throws Exception {
        SettingActivity s = fromMenu(R.id.btn_setting, SettingActivity.class);
        // No usb config is set here, so the resolution row is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.layout_resolution).getVisibility());
        click(s, R.id.layout_wifi);
        // Before a camera connects, the wifi row opens the system wifi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        connectCamera();
        // Once connected, the row is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.layout_wifi).getVisibility());
    }

    /** From the camera screen, once the channel row shows. */
    private Setting1Activity connectedForChannel() throws Exception {
        Setting1Activity s = launch(Setting1Activity.class, cameraSettings());
        // The row shows only after the device info is in, so the channel tests start from a known
        // channel.
        waitFor("the channel row", () -> s.findViewById(R.id.view_channel_switch).getVisibility() == View.VISIBLE);
        return s;
    }

    /**
     * Opens the wifi name and password panel from the camera settings screen and checks it shows.
     */
    private Setting1Activity connectedPanel() throws Exception {
        Setting1Activity s = launch(Setting1Activity.class, cameraSettings());
        click(s, R.id.tv_wifi_connect);
        assertEquals(View.VISIBLE, s.findViewById(R.id.table_change_wifi).getVisibility());
        return s;
    }

    /**
     * Fills both fields, then taps the reset button that sends them to the device.
     */
    private static void reset(Activity s, String name, String password) {
        ((TextView) s.findViewById(R.id.edit_set_wifi_name)).setText(name);
        ((TextView) s.findViewById(R.id.edit_set_wifi_password)).setText(password);
        click(s, R.id.btn_reset);
    }

    /**
     * A refused switch changes nothing visible, so this waits until RequestClient's private static
     * OkHttp client has no running calls, then idles so the answer's main-thread work runs before
     * the caller asserts.
     */
    private static void tapChannel(Activity s) throws Exception {
        click(s, R.id.tv_switch_channel);
        Field field = RequestClient.class.getDeclaredField("client");
        field.setAccessible(true);
        okhttp3.Dispatcher requests = ((OkHttpClient) field.get(null)).dispatcher();
        waitFor("the answer", () -> requests.runningCallsCount() == 0);
        idle();
    }

    /** Picks in the open SelectorDialog; returns the entry checked before. */
    private static int pick(int position) {
        // The list is taken as the first child of the latest dialog's content view, so a list
        // dialog must be the latest one open.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Read before the click, so it gives the entry checked when the dialog opened.
        int checked = list.getCheckedItemPosition();
        list.performItemClick(null, position, position);
        // Lets the work posted by the click run before the caller checks its effect.
        idle();
        return checked;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String message(Dialog d) {
        // Reads the dialog's standard message view, where the settings dialogs put their text.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
