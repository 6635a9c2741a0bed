package com.ipotensic.baselib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

    /**
     * Decodes an encoded image (e.g. a JPEG frame); null if it can't be decoded. The bitmap is
     * mutable, since the preview writes each converted frame back into it.
     */
    public static Bitmap asBitmap(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
