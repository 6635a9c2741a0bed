package com.ipotensic.baselib.listeners;

import com.ipotensic.baselib.config.WifiDeviceConfig;

public interface OnWifiResponseListener {
    /** Called on the main thread with freshly fetched device info. */
    void onGetInfo(WifiDeviceConfig info);
}
