package com.drasano.idepstech.view;

import android.content.Context;

import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;

import java.util.Locale;

/** Name, size (KB below 1 MB, else MB) and time of a picture or video, with one OK button. */
public class MediaInfoDialog extends CommonDialog {
    public MediaInfoDialog(Context context, BaseFile file) {
        super(context, context.getString(R.string.txt_file_detail), context.getString(R.string.txt_file_info,
                file.getFileName(), formatSize(file.getFileSize()), file.getCreateTimeFormatStr()));
    }

    private static String formatSize(long size) {
        return size < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", size / 1024f)
                : String.format(Locale.US, "%.2f MB", size / 1048576f);
    }
}
