/*
 * Checks only write access to external storage, but requests write and read together. The user's
 * answer arrives later in the activity's onRequestPermissionsResult.
 */
package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {
    // Same request code as BaseActivity, whose onRequestPermissionsResult handles the answer.
    private static final int REQUEST_CODE = 100;

    public static boolean hasWritePermission(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only shows the system prompt. Nothing has been granted yet when this returns.
     */
    public static void requestWritePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
    }
}
