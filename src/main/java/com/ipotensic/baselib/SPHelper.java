package com.ipotensic.baselib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences. init is called once by the Application class before any getInstance.
 */
public class SPHelper {
    private static SPHelper instance;
    private final SharedPreferences sp;

    private SPHelper(Context context) {
        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new SPHelper(context.getApplicationContext());
    }

    public static SPHelper getInstance() {
        return instance;
    }

    /** Whether the user accepted the user agreement and privacy policy. */
    public boolean isAgree() {
        return sp.getBoolean("agree", false);
    }

    public void setAgree(boolean agree) {
        sp.edit().putBoolean("agree", agree).apply();
    }
}
