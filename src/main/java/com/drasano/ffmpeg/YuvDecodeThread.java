/*
 * The constructor starts a private worker thread at once. addFrame queues frames from any thread,
 * and the worker takes them in arrival order and passes each to onYuvCallback, waiting while the
 * queue is empty. stop() interrupts the worker, which ends its loop.
 */
package com.drasano.ffmpeg;

import android.graphics.Bitmap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands queued YUV frames to its callback on a worker thread of its own, until stop().
 */
public class YuvDecodeThread implements Runnable {
    public interface OnDecodeCallback {
        void onBitmapCallback(Bitmap bitmap);

        void onYuvCallback(byte[] data);
    }

    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final OnDecodeCallback callback;
    private final Thread thread = new Thread(this);

    public YuvDecodeThread(OnDecodeCallback callback) {
        this.callback = callback;
        thread.start();
    }

    public void addFrame(byte[] data) {
        frames.offer(data);
    }

    @Override
    public void run() {
        // take() blocks while nothing is queued. An interrupt ends the loop and the thread, and
        // any frames still queued are never delivered.
        try {
            while (true) callback.onYuvCallback(frames.take());
        } catch (InterruptedException ignored) {
        }
    }

    public void stop() {
        thread.interrupt();
    }
}
