package com.ipotensic.baselib.utils;

import android.content.Context;

/** NV21 frame converter; the app only creates it (NativePlayer) and converts nothing with it. */
public class NV21ToBitmap {
    public NV21ToBitmap(Context context) {
    }
}
