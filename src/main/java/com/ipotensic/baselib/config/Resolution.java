/*
 * Immutable size; to change the capture size, GlobalState gets a new instance.
 */
package com.ipotensic.baselib.config;

/** A frame size in pixels. */
public class Resolution {
    private final int width, height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
