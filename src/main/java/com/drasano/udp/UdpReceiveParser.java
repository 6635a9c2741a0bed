/*
 * Reassembles frames from the device's datagrams and reports frames, battery readings and
 * low-power flags to registered callbacks. Each datagram has an 8-byte header: byte 0 is a frame
 * id, byte 1 holds flag bits, byte 2 a packet count, bytes 4–5 battery values and bytes 6–7 a
 * length. The payload after the header is appended to frameBuffer. A frame is emitted when a
 * packet with flag bit 0 set carries a count equal to the packets seen for that id. parse() and
 * release() are synchronized, so callbacks from parse() run while the parser's lock is held.
 */
package com.drasano.udp;

import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.ParseUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UdpReceiveParser {

    private static volatile UdpReceiveParser instance;
    /**
     * Payload of the current frame, with an initial capacity of 100 KiB.
     */
    private volatile ByteBuf frameBuffer = Unpooled.buffer(1024 * 100);

    private int frameId = 0;
    private int pkgNum = 0;
    private byte[] headData = null;
    private int batteryValue = 0;
    private int batteryRemain = 0;

    private UdpReceiveParser() {
    }

    public static UdpReceiveParser getInstance() {
        if (instance == null) {
            synchronized (UdpReceiveParser.class) {
                if (instance == null) {
                    instance = new UdpReceiveParser();
                    return instance;
                }
            }
        }
        return instance;
    }

    public synchronized void parse(byte[] data) {
        try {
            // Starts over when the frame id changes or more than 101376 bytes (100 KiB minus 1
            // KiB) are buffered; with ids 7, 7, 8, the 8 clears the two buffered payloads and
            // pkgNum counts from 1 again.
            if (frameBuffer.readableBytes() > 100 * 1024 - 1024 || frameId != data[0]) {
                frameBuffer.clear();
                pkgNum = 0;
            }
            // Counts the packets received for this id, not their order; if one is lost, the count
            // never reaches data[2] for that frame.
            pkgNum++;
            frameId = data[0];
            boolean hasImue = (ParseUtil.getBit(data[1], 0)) == 1;
            boolean isLowPower = ParseUtil.getBit(data[1], 1) == 1;
            if (isLowPower)
                onLowPower();

            if (hasImue) {
                // Masked to 0..255; onBattery fires only when either value differs from the last
                // one seen.
                int tempBatteryValue = data[4] & 0x00ff;
                int tempBatteryRemain = data[5] & 0x00ff;

                if (tempBatteryValue != batteryValue || tempBatteryRemain != batteryRemain) {

                    batteryValue = tempBatteryValue;
                    batteryRemain = tempBatteryRemain;

                    onBattery(batteryValue, batteryRemain);
                }
            }

            // A datagram too short for the bytes read here throws; the catch logs it, and any
            // frameId, pkgNum or battery updates made before the throw remain.
            frameBuffer.writeBytes(data, 8, data.length - 8);
            if (hasImue && data[2] == pkgNum) {

                short len = ParseUtil.getShortFromByteArr(data, 6);

                // clamp to 0..360
                if (len > 360)
                    len = 360;
                else if (len < 0)
                    len = 0;

                // Emits a copy of the whole buffer from index 0; the buffer itself is cleared only
                // when a new id arrives or the size limit is hit.
                onJpegData(getWroteBytes(), len);
            }

        } catch (Exception e) {
            DDLog.e("解析出错：" + e.getMessage());
        }
    }

    private byte[] getWroteBytes() {
        if (frameBuffer.writerIndex() <= 0) return null;
        byte[] tmp = new byte[frameBuffer.writerIndex()];
        frameBuffer.getBytes(0, tmp);
        return tmp;
    }

    /**
     * Battery values are kept, so the same reading after a reconnect is not reported again.
     */
    public synchronized void release() {
        frameId = 0;
        frameBuffer.clear();
    }

    /**
     * A copy-on-write set: adding the same callback twice registers it once, and callbacks may be
     * added or removed while a notification loop is running.
     */
    private final Set<onParseResultListener> mCallbacks = new CopyOnWriteArraySet<>();

    public void addCallback(onParseResultListener callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(onParseResultListener callback) {
        mCallbacks.remove(callback);
    }

    public void onJpegData(byte[] buf, short len) {
        for (onParseResultListener onParseResultListener : mCallbacks) {
            onParseResultListener.onJpegData(buf, len);
        }
    }

    public void onBattery(int value, int remain) {
        for (onParseResultListener onParseResultListener : mCallbacks) {
            onParseResultListener.onBattery(value, remain);
        }
    }

    public void onLowPower() {
        for (onParseResultListener onParseResultListener : mCallbacks) {
            onParseResultListener.onLowPower();
        }
    }

    public interface onParseResultListener {

        void onBattery(int value, int remain);

        void onJpegData(byte[] data, short len);

        void onLowPower();
    }
}
