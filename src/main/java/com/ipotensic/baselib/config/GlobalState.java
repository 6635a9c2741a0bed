package com.ipotensic.baselib.config;

/**
 * Process-wide state shared by the screens, the network receiver and the camera code.
 */
public class GlobalState {
    /** Screen size in landscape orientation, filled by SplashActivity. */
    public static int screenWidth, screenHeight;
    /** True once image data arrives from the camera. */
    public static volatile boolean isDevConnected;
    /** True while the phone is on the camera's wifi. */
    public static volatile boolean isWifiConnected;
    /** Info of the wifi camera, null until fetched. */
    public static volatile WifiDeviceConfig wifiDeviceConfig;
    /** Set when a USB camera is attached. */
    public static volatile UsbDeviceConfig usbDeviceConfig;
    /** Capture size of photos and recordings; the device's current resolution replaces it. */
    public static volatile Resolution resolution = new Resolution(640, 480);

    public enum YUV_FORMAT {
        YUV420
    }

    /** The camera's address: system property device.ip, default 192.168.1.1. */
    public static String deviceIp() {
        return System.getProperty("device.ip", "192.168.1.1");
    }

    public static boolean isUsbDeviceAttached() {
        return usbDeviceConfig != null;
    }

    /** Whether the fetched device info names the WMS010 model. */
    public static boolean isWMS010() {
        WifiDeviceConfig config = wifiDeviceConfig;
        return config != null && "WMS010".equals(config.model);
    }
}
