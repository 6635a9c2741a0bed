/*
 * Opens the system wifi settings screen from any Context, adding FLAG_ACTIVITY_NEW_TASK when the
 * context is not an Activity, because a non-Activity context cannot start an activity without a
 * new task.
 */
package com.ipotensic.baselib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class CommonUtil {

    /** Opens the phone's wifi settings. */
    public static void toSystemWifiSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
