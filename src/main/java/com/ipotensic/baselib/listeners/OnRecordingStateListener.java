package com.ipotensic.baselib.listeners;

public interface OnRecordingStateListener {
    void OnRecordStart();

    /** Elapsed recording time in seconds. */
    void OnRecordProgress(int second);

    void OnRecordEnd();

    void onError(String message);

    /** The requested size can't be encoded, so another supported size is recorded. */
    void onRecordResolutionChanged();
}
