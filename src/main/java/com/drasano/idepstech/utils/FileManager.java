package com.drasano.idepstech.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;

import com.drasano.idepstech.bean.BaseFile;
import com.ipotensic.baselib.utils.DDLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's pictures (*.jpg) and videos (*.mp4) under external storage. The two lists are the
 * same objects for the whole process: init() refills them, newest first, and callers remove
 * what they delete.
 */
public class FileManager {
    private static final String ROOT = "WifiCam";
    // Recording and photos need more free space than this.
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;
    private static final FileManager instance = new FileManager();
    private final List<BaseFile> pictureList = new ArrayList<>();
    private final List<BaseFile> videoList = new ArrayList<>();

    public static FileManager getInstance() {
        return instance;
    }

    public synchronized void init() {
        scan(getPictureDir(), ".jpg", pictureList);
        scan(getVideoDir(), ".mp4", videoList);
    }

    private static void scan(String dir, String suffix, List<BaseFile> list) {
        list.clear();
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(suffix))
                list.add(new BaseFile(file.getPath()));
        }
    }

    private static String getDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), ROOT + File.separator + name);
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    public String getPictureDir() {
        return getDir("Pictures");
    }

    public String getVideoDir() {
        return getDir("Videos");
    }

    public List<BaseFile> getPictureList() {
        return pictureList;
    }

    public List<BaseFile> getVideoList() {
        return videoList;
    }

    /**
     * Writes the bitmap as a JPEG to path and tells the media scanner about it.
     */
    public boolean saveBmp2Gallery(Context context, Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return false;
        } catch (Exception e) {
            DDLog.e("save picture failed: " + e.getMessage());
            return false;
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
        return true;
    }

    /**
     * Deletes the file only; the lists are left to the caller.
     */
    public boolean deleteFile(BaseFile file) {
        return new File(file.getFilePath()).delete();
    }

    public boolean isMemoryEnoughToRecording(Context context) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes() > MIN_FREE_BYTES;
    }
}
