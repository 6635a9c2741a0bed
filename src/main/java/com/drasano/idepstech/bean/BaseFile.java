package com.drasano.idepstech.bean;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A picture or video on disk. The time is the file's last modification, read when it is built.
 */
public class BaseFile implements Serializable {
    private final String filePath;
    private final long createTime;

    public BaseFile(String filePath) {
        this.filePath = filePath;
        this.createTime = new File(filePath).lastModified();
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCreateTimeFormatStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(createTime));
    }

    public String getFileName() {
        return new File(filePath).getName();
    }

    /**
     * Size in bytes.
     */
    public long getFileSize() {
        return new File(filePath).length();
    }
}
