/*
 * Single no-argument callback, onClosed, run when a preview is closed.
 */
package com.ipotensic.baselib.listeners;

public interface OnPreviewCloseListener {
    void onClosed();
}
