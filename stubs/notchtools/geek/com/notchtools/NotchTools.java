// Stand-in for the NotchTools library, which no registry here serves: display cutout handling
// through the framework's own API (28+).
package notchtools.geek.com.notchtools;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class NotchTools {
    private static final NotchTools INSTANCE = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return INSTANCE;
    }

    /** Lets the activity's window draw into the cutout area on the short edges. */
    public void fullScreenUseStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    /** True when the window's insets report a display cutout (false before it is attached). */
    public boolean isNotchScreen(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /** The status bar height in px, 0 when the system does not define it. */
    public int getStatusHeight(Window window) {
        Resources res = window.getContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
