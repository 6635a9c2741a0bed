/*
 * Keeps a USB camera's supported sizes, fixed at construction and stored as the given list, plus
 * the current size, which setCurSize may replace.
 */
package com.ipotensic.baselib.config;

import com.serenegiant.usb.Size;

import java.util.List;

/** Sizes of an attached USB camera and the one in use. */
public class UsbDeviceConfig {
    private final List<Size> supportSizes;
    private Size curSize;

    public UsbDeviceConfig(List<Size> supportSizes, Size curSize) {
        this.supportSizes = supportSizes;
        this.curSize = curSize;
    }

    public List<Size> getSupportSizes() {
        return supportSizes;
    }

    public Size getCurSize() {
        return curSize;
    }

    public void setCurSize(Size curSize) {
        this.curSize = curSize;
    }
}
