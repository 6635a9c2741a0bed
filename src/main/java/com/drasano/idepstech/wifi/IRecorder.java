package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;

import com.ipotensic.baselib.listeners.OnRecordingStateListener;

/**
 * A video recorder fed frame by frame; it writes the file given to startRecord.
 */
public interface IRecorder {
    void startRecord(String path, int width, int height, OnRecordingStateListener listener) throws Exception;

    void addBitmap(Bitmap bitmap);

    /** One I420 frame as separate planes; frames of another size are scaled to the record size. */
    void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height);

    void endRecord();

    /** Elapsed recording time in seconds. */
    int getRecordTime();
}
