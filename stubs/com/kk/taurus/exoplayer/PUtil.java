// Stand-in for PlayerBase's PUtil, which no registry here serves: screen sizes and a top check.
package com.kk.taurus.exoplayer;

import android.app.Activity;
import android.content.Context;

public class PUtil {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The activity is on top when it is not finishing and its window has focus. */
    public static boolean isTopActivity(Activity activity) {
        return !activity.isFinishing() && activity.hasWindowFocus();
    }
}
