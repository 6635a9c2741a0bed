package com.ipotensic.baselib.config;

import java.util.List;

/** What the wifi camera reports about itself (see DeviceInfoManager). */
public class WifiDeviceConfig {
    public boolean isDeviceDetached;
    /** Supported sizes as "WxH", e.g. "1280x720". */
    public List<String> wifiSupportResolutionList;
    public String curWifiResolution;
    public int curWifiResolutionIndex;
    public int curChannel;
    public String model;

    /** Stores the current "WxH" resolution and makes it the capture size (GlobalState.resolution). */
    public void setCurWifiResolution(String resolution) {
        String[] wh = resolution.split("x");
        GlobalState.resolution = new Resolution(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        curWifiResolution = resolution;
    }
}
