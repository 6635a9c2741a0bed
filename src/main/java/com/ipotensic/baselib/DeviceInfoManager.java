/*
 * Holds one shared instance and a listener list for the wifi camera's info. requestDeviceInfo
 * parses the camera's JSON on okhttp's worker thread into a new WifiDeviceConfig. Only a complete
 * parse reaches onResponse, which publishes it and then notifies the listeners. Bad JSON, a
 * missing key or a network error ends in the caller's onError, and the listeners hear nothing.
 */
package com.ipotensic.baselib;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.WifiDeviceConfig;
import com.ipotensic.baselib.listeners.OnWifiResponseListener;
import com.ipotensic.baselib.okhttp.CallBackUtil;
import com.ipotensic.baselib.okhttp.RequestClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Fetches the wifi camera's info into GlobalState.wifiDeviceConfig and tells the listeners.
 */
public class DeviceInfoManager {
    private static final DeviceInfoManager instance = new DeviceInfoManager();
    /**
     * Copy-on-write, so a listener may add or remove itself while onResponse iterates; the loop
     * runs over a snapshot.
     */
    private final List<OnWifiResponseListener> callbacks = new CopyOnWriteArrayList<>();

    public static DeviceInfoManager getInstance() {
        return instance;
    }

    /** The listener gets the info known so far at once (null before the first fetch). */
    public void addCallback(OnWifiResponseListener listener) {
        // A listener already present is not added again, so it gets one call per fetch, though
        // each addCallback still replays the current info.
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
        listener.onGetInfo(GlobalState.wifiDeviceConfig);
    }

    public void removeCallback(OnWifiResponseListener listener) {
        callbacks.remove(listener);
    }

    /**
     * GETs /getDeviceInfo. On result 0 the info is stored and every listener's onGetInfo runs on
     * the main thread; a network error or another result runs onError there instead.
     */
    public void requestDeviceInfo(final Runnable onError) {
        RequestClient.getDeviceInfo(new CallBackUtil<WifiDeviceConfig>() {
            @Override
            public WifiDeviceConfig onParseResponse(int requestCode, Call call, Response response) throws Exception {
                JSONObject json = new JSONObject(response.body().string());
                // Thrown so CallBackUtil routes a nonzero result to onFailure, not onResponse.
                if (json.getInt("result") != 0) {
                    throw new IOException("device info result " + json.getInt("result"));
                }
                WifiDeviceConfig config = new WifiDeviceConfig();
                JSONArray array = json.getJSONArray("resolutions");
                config.wifiSupportResolutionList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    config.wifiSupportResolutionList.add(array.getString(i));
                }
                // getInt and getString throw on a missing key, which fails the whole fetch.
                config.curChannel = json.getInt("channel");
                config.model = json.getString("model");
                // Last, since it also changes GlobalState.resolution.
                config.setCurWifiResolution(json.getString("curResolution"));
                // Gives -1 when curResolution is not listed; resolutions ["1280x720", "640x480"]
                // with curResolution "640x480" give 1.
                config.curWifiResolutionIndex = config.wifiSupportResolutionList.indexOf(config.curWifiResolution);
                return config;
            }

            @Override
            public void onFailure(int requestCode, Call call, Exception e) {
                onError.run();
            }

            @Override
            public void onResponse(int requestCode, WifiDeviceConfig config) {
                // GlobalState.resolution was already replaced during parsing on the worker thread;
                // the config is published here, before the listeners run, so they also read the
                // new value from GlobalState.
                GlobalState.wifiDeviceConfig = config;
                for (OnWifiResponseListener listener : callbacks) {
                    listener.onGetInfo(config);
                }
            }
        });
    }
}
