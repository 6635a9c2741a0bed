/*
 * Builder collects the activity, MIME type, chooser title, request code and file Uri. build passes
 * the builder itself to Share2, which reads those fields only when shareBySystem runs, so later
 * setter calls change what gets sent. shareBySystem wraps one ACTION_SEND intent, carrying the Uri
 * as EXTRA_STREAM, in the system chooser.
 */
package com.ipotensic.baselib.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Shares one file through the system chooser. */
public class Share2 {
    private final Builder builder;

    private Share2(Builder builder) {
        this.builder = builder;
    }

    /** Starts the chooser for result with the builder's request code. */
    public void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(builder.contentType);
        intent.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.activity.startActivityForResult(Intent.createChooser(intent, builder.title), builder.requestCode);
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Default when setContentType is never called, so any receiving app matches.
         */
        private String contentType = "*/*";
        private String title;
        /**
         * Stays -1 without setOnActivityResult; a negative code means no result is delivered, as
         * with startActivity.
         */
        private int requestCode = -1;
        private Uri shareFileUri;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** Only single-file sharing exists. */
        public Builder setIsSingle(boolean isSingle) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
