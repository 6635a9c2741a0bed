// Stand-in for Glide, which can't be used here (its AAR needs androidx.fragment): loads a local
// image file into an ImageView, decoded at once and sampled down to at most about 2048 px.
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

public class Glide {
    private static final int MAX_SIDE = 2048;
    private Uri uri;

    public static Glide with(Activity activity) {
        return new Glide();
    }

    public Glide load(Uri uri) {
        this.uri = uri;
        return this;
    }

    /** Sets the decoded file on the view, or clears the view when the file can't be decoded. */
    public void into(ImageView view) {
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
