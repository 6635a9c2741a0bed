package com.ipotensic.baselib.share2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtil {

    /**
     * The Uri to share a file of the given MIME type with: its media store entry, since other
     * apps may not open file:// links; the file's own Uri when the media store doesn't hold it.
     */
    public static Uri getFileUri(Context context, String type, File file) {
        Uri table = type.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(table, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return Uri.fromFile(file);
    }
}
