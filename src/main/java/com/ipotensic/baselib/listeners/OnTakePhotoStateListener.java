/*
 * Callbacks for one photo capture: its start, a success flag, or an error message.
 */
package com.ipotensic.baselib.listeners;

public interface OnTakePhotoStateListener {
    void onStart();

    void onTakePhoto(boolean isSuccess);

    void onError(String message);
}
