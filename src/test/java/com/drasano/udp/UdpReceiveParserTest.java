/*
 * Checks UdpReceiveParser, a shared singleton, by building packets by hand and recording what its
 * listener receives: joined frame payloads with their lengths, battery reports and low-power
 * calls. The listener is added before and removed after each test, since the singleton outlives
 * each test instance and would otherwise keep feeding old listeners.
 */
package com.drasano.udp;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The frame rules of the device's UDP packets (COMMON.md's device UDP contract). */
public class UdpReceiveParserTest {
    private final List<String> frames = new ArrayList<>(), batteries = new ArrayList<>();
    private int lowPowers;
    private final UdpReceiveParser parser = UdpReceiveParser.getInstance();
    private final UdpReceiveParser.onParseResultListener listener = new UdpReceiveParser.onParseResultListener() {
        @Override
        public void onBattery(int value, int remain) {
            batteries.add(value + "% " + remain + "min");
        }

        @Override
        public void onJpegData(byte[] data, short len) {
            frames.add(new String(data, StandardCharsets.US_ASCII) + "/" + len);
        }

        @Override
        public void onLowPower() {
            lowPowers++;
        }
    };

    @Before
    public void listen() {
        parser.addCallback(listener);
    }

    @After
    public void stop() {
        parser.removeCallback(listener);
    }

    /** count > 0 marks the frame's last packet. */
    private void parse(int id, int count, boolean lowPower, int battery, int minutes, int len, String payload) {
        // Header: byte 0 frame id, byte 1 flags (bit 0 last packet, bit 1 low power), byte 2
        // packet count, byte 3 left zero, byte 4 battery, byte 5 minutes, bytes 6 and 7 the length
        // big-endian; the payload follows from byte 8.
        byte[] p = new byte[8 + payload.length()];
        p[0] = (byte) id;
        p[1] = (byte) ((count > 0 ? 1 : 0) | (lowPower ? 2 : 0));
        p[2] = (byte) count;
        p[4] = (byte) battery;
        p[5] = (byte) minutes;
        // Example: 400 is stored as 0x01, 0x90; -5 as 0xFF, 0xFB.
        p[6] = (byte) (len >> 8);
        p[7] = (byte) len;
        System.arraycopy(payload.getBytes(StandardCharsets.US_ASCII), 0, p, 8, payload.length());
        parser.parse(p);
    }

    @Test
    public void frameEndsOnLastPacketWhoseCountMatchesAndNewIdStartsOver() {
        parse(11, 0, false, 0, 0, 0, "ab");
        parse(11, 2, false, 0, 0, 400, "cd");
        // A new id drops the partial frame 12.
        parse(12, 0, false, 0, 0, 0, "xx");
        parse(13, 1, false, 0, 0, -5, "ef");
        // A lost packet: the last one says 3, only 2 came.
        parse(14, 0, false, 0, 0, 0, "gh");
        parse(14, 3, false, 0, 0, 10, "ij");
        // The reported length is not the header's: 400 comes out as 360 and -5 as 0. Frame 14 is
        // dropped because its count of 3 does not match the 2 packets received.
        assertEquals(List.of("abcd/360", "ef/0"), frames);
    }

    @Test
    public void batteryIsToldOnChangeOnlyAndLowPowerOnItsBit() {
        parse(21, 1, false, 60, 30, 0, "a");
        parse(22, 1, false, 60, 30, 0, "a");
        // Only a frame's last packet carries the battery.
        parse(23, 0, false, 55, 30, 0, "a");
        parse(24, 1, false, 60, 29, 0, "a");
        // The repeated 60%/30min is not told again, 55 on a non-last packet is ignored, and the
        // change to 29 minutes is told.
        assertEquals(List.of("60% 30min", "60% 29min"), batteries);
        assertEquals(0, lowPowers);
        parse(25, 0, true, 0, 0, 0, "a");
        // The low-power bit is reported even on a packet that is not a frame's last.
        assertEquals(1, lowPowers);
    }
}
