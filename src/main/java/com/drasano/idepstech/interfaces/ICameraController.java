/*
 * These are the operations a camera screen calls on a camera source: preview, recording, photos,
 * audio, resolution, rotation and mirroring, plus hooks for the activity's resume, pause and
 * destroy. Stopping preview, starting recording and taking a picture take listeners.
 */
package com.drasano.idepstech.interfaces;

import com.ipotensic.baselib.listeners.OnPreviewCloseListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;

public interface ICameraController {
    void switchAudio(boolean isOpenAudio);

    void switchResolution();

    void startPreview();

    void saveVideoToGallery();

    void stopPreview(OnPreviewCloseListener onPreviewCloseListener);

    void startRecording(OnRecordingStateListener recordingStateListener);

    void stopRecording();

    boolean isRecord();

    void onRecordError();

    int getRecordTime();

    void takePicture(OnTakePhotoStateListener takePhotoStateListener);

    void rotateVideo();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    boolean isPreviewing();

    void setMirror(boolean mirror);

    boolean isMirror();
}
