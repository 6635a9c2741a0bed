/*
 * Chooses a frame size that the device's H.264 (video/avc) encoder accepts and hands the recording
 * to a YuvToMp4Muxer, which then receives frames until it is ended. startRecord first tries the
 * requested size. If the encoder rejects it, getSupportSize scans the camera sizes kept in
 * GlobalState for the source chosen by setType and takes the widest one the encoder accepts. The
 * muxer exists only between startRecord and endRecord. isSupportSurfaceRecord separately checks
 * the color formats of the first AVC encoder in the codec list.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.exceptions.ResolutionNotSupportException;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

import java.util.Iterator;

public class RecordManager implements IRecorder {
    /**
     * Picks the fallback list used by getSupportSize: 1 reads the USB config's sizes and 0 the
     * Wi-Fi resolution strings. With any other value no fallback is found, so an unsupported size
     * yields null; call it before startRecord.
     */
    public void setType(int type) {
        this.recordType = type;
    }

    /**
     * Defaults to 0, so the Wi-Fi list is used unless setType says otherwise.
     */
    private int recordType;
    /**
     * Null until startRecord and again after endRecord.
     */
    private IRecorder recorder;
    private OnRecordingStateListener recordListener;
    /**
     * The size actually given to the muxer, which can differ from the one requested.
     */
    private int[] recordSize;

    @Override
    public void startRecord(String dirPath, int width, int height, OnRecordingStateListener recordListener) throws Exception {
        this.recordListener = recordListener;
        //check support this resolution
        recordSize = getSupportSize(width, height, recordType);
        // Null means neither the requested size nor any listed size can be encoded, so recording
        // is refused.
        if (recordSize == null) {
            throw new ResolutionNotSupportException("not support");
        } else if (this.recordListener != null && (recordSize[0] != width || recordSize[1] != height)) {
            recordListener.onRecordResolutionChanged();
        }

        // A fresh muxer is built for each recording and gets the adjusted size, not the requested
        // one.
        recorder = new YuvToMp4Muxer();

        recorder.startRecord(dirPath, recordSize[0], recordSize[1], this.recordListener);
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        recorder.addBitmap(bitmap);
    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        // Frames that arrive before startRecord or after endRecord are dropped.
        if (recorder == null) {
            return;
        }
        recorder.addYuvData(y, u, v, width, height);
    }

    @Override
    public void endRecord() {
        if (recorder != null) {
            recorder.endRecord();
            // Clearing the reference turns later addYuvData calls into no-ops until the next
            // startRecord.
            recorder = null;
        }
    }

    /**
     * Returns {width, height} when the encoder takes the requested size; otherwise returns the
     * widest accepted entry from the chosen list. Any exception, such as an encoder that cannot be
     * created or a badly formed entry, yields null.
     */
    private int[] getSupportSize(int width, int height, int type) {
        try {
            if (isSizeSupport(width, height)) {
                return new int[]{width, height};
            } else {
                // Only a strictly wider size replaces the current pick, so the first of two
                // equally wide sizes wins. For example, if 1280x720, 1920x1080 and 640x480 are all
                // accepted, the result is 1920x1080.
                int maxWidth = 0;
                int maxHeight = 0;
                if (type == 1) {
                    DDLog.w( "查找可录制的分辨率 usb");
                    if (GlobalState.usbDeviceConfig == null || GlobalState.usbDeviceConfig.getSupportSizes() == null) {
                        return null;
                    }
                    Iterator<Size> iterator = GlobalState.usbDeviceConfig.getSupportSizes().iterator();

                    while (iterator.hasNext()) {
                        Size size = iterator.next();
                        int w = size.width;
                        int h = size.height;
                        if (isSizeSupport(w, h)) {
                            if (w > maxWidth) {
                                maxWidth = w;
                                maxHeight = h;
                            }
                        }
                    }
                } else if (type == 0) {
                    DDLog.w( "查找可录制的分辨率 wifi");
                    if (GlobalState.wifiDeviceConfig == null || GlobalState.wifiDeviceConfig.wifiSupportResolutionList == null) {
                        return null;
                    }
                    Iterator<String> iterator = GlobalState.wifiDeviceConfig.wifiSupportResolutionList.iterator();

                    while (iterator.hasNext()) {
                        // Entries are read as "WxH", so "1280x720" gives 1280 and 720. An entry
                        // with no x throws, which makes the whole lookup return null.
                        String[] datas = iterator.next().split("x");
                        int w = Integer.valueOf(datas[0]);
                        int h = Integer.valueOf(datas[1]);
                        if (isSizeSupport(w, h)) {
                            if (w > maxWidth) {
                                maxWidth = w;
                                maxHeight = h;
                            }
                        }
                    }
                }

                // A zero here means no listed size was accepted, or the type matched neither
                // branch.
                if (maxWidth == 0 || maxHeight == 0) {
                    return null;
                } else {
                    return new int[]{maxWidth, maxHeight};
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates and releases an AVC encoder on every call just to query its size limits, so the
     * fallback scan creates one encoder per listed size.
     */
    private boolean isSizeSupport(int width, int height) throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        MediaCodecInfo info = codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType("video/avc");
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        boolean isSupport = videoCapabilities.isSizeSupported(width, height);
        codec.release();
        return isSupport;
    }

    /**
     * 检查是否支持 surface录制
     */
    public boolean isSupportSurfaceRecord() {
        // True when the chosen AVC encoder lists COLOR_FormatSurface, which means it can take
        // input from a Surface instead of byte buffers.
        int colorFormat[] = getMediaCodecList();
        for (int i : colorFormat) {
            if (i == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取mp4支持的yuv 图像采集格式
     */
    private int[] getMediaCodecList() {
        int count = MediaCodecList.getCodecCount();
        MediaCodecInfo info = null;
        // The loop stops at the first encoder that advertises video/avc, and only that encoder's
        // capabilities decide the result.
        for (int i = 0; i < count && info == null; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals("video/avc")) {
                    found = true;
                }
            }
            if (!found) {
                continue;
            }
            info = codecInfo;
        }

        DDLog.d( "found " + info.getName() + " support video/avc");

        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType("video/avc");
        return capabilities.colorFormats;
    }

    @Override
    public int getRecordTime() {
        // Reads the elapsed time from the current muxer.
        return recorder.getRecordTime();
    }

}
