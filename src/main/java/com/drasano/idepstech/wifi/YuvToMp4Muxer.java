package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ipotensic.baselib.listeners.OnRecordingStateListener;

import java.nio.ByteBuffer;

/**
 * Encodes I420 frames to H.264 with the phone's encoder and muxes them into an .mp4 file. Each
 * frame is encoded on the thread that adds it; progress is reported on the main thread.
 */
public class YuvToMp4Muxer implements IRecorder {
    private static final String MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private MediaMuxer muxer;
    private OnRecordingStateListener listener;
    private int width, height, track;
    private byte[] frame;
    private long startMs;

    // Reports the elapsed seconds at each whole second of the recording.
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            int second = getRecordTime();
            listener.OnRecordProgress(second);
            handler.postAtTime(this, startMs + (second + 1) * 1000L);
        }
    };

    @Override
    public synchronized void startRecord(String path, int width, int height, OnRecordingStateListener listener) throws Exception {
        this.width = width;
        this.height = height;
        this.listener = listener;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            release();
            throw e;
        }
        track = -1;
        frame = new byte[width * height * 3 / 2];
        startMs = SystemClock.uptimeMillis();
        handler.postAtTime(progress, startMs + 1000);
        listener.OnRecordStart();
    }

    /** Not supported: frames come in as YUV planes. */
    @Override
    public void addBitmap(Bitmap bitmap) {
        throw new UnsupportedOperationException("addBitmap");
    }

    @Override
    public synchronized void addYuvData(byte[] y, byte[] u, byte[] v, int w, int h) {
        if (codec == null) return;
        try {
            // Packed as I420 at the record size: Y, then U, then V.
            scale(y, w, h, 0, width, height);
            scale(u, w / 2, h / 2, width * height, width / 2, height / 2);
            scale(v, w / 2, h / 2, width * height * 5 / 4, width / 2, height / 2);
            int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                buffer.put(frame);
                codec.queueInputBuffer(in, 0, frame.length, (SystemClock.uptimeMillis() - startMs) * 1000, 0);
            }
            drain(false);
        } catch (Exception e) {
            fail(e);
        }
    }

    // Nearest-neighbour copy of a sw x sh plane into frame at off as dw x dh.
    private void scale(byte[] src, int sw, int sh, int off, int dw, int dh) {
        for (int j = 0; j < dh; j++) {
            int row = j * sh / dh * sw;
            for (int i = 0; i < dw; i++) {
                frame[off++] = src[row + i * sw / dw];
            }
        }
    }

    /**
     * Moves encoded output into the muxer. The track is added on the format change, or from the
     * output format when a buffer comes first. At the end it waits for the end-of-stream buffer.
     */
    private void drain(boolean end) {
        int tries = 0;
        while (tries < 100) {
            int out = codec.dequeueOutputBuffer(info, end ? TIMEOUT_US : 0);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
                tries++;
            } else if (out >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track < 0) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                }
                if (out < 0) continue;
                // Codec config is already in the track's format.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                }
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    @Override
    public synchronized void endRecord() {
        if (codec == null) return;
        try {
            int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                codec.queueInputBuffer(in, 0, 0, (SystemClock.uptimeMillis() - startMs) * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(in >= 0);
            codec.stop();
            muxer.stop();
            release();
            listener.OnRecordEnd();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        release();
        listener.onError(e.getMessage());
    }

    // Stops the progress reports and frees codec and muxer; later frames are dropped.
    private void release() {
        handler.removeCallbacks(progress);
        try {
            if (codec != null) codec.release();
            if (muxer != null) muxer.release();
        } catch (Exception ignored) {
            // the muxer could not finish the file
        }
        codec = null;
        muxer = null;
    }

    @Override
    public int getRecordTime() {
        return (int) ((SystemClock.uptimeMillis() - startMs) / 1000);
    }
}
