/*
 * Every call goes through send on one shared okhttp client and is queued asynchronously. A network
 * failure goes to CallBackUtil.fail, and any reply, whatever its HTTP status, goes to
 * CallBackUtil.parse. Camera calls are GETs built by deviceGet, which reads the device address
 * afresh each time; only register POSTs. register and getDeviceInfo always use request code 0,
 * while the setters echo the caller's code.
 */
package com.ipotensic.baselib.okhttp;

import com.ipotensic.baselib.config.GlobalState;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls to the camera ("http://" + device ip + ":8080") and to the account server (system
 * property server.url). Results arrive through CallBackUtil.
 */
public class RequestClient {
    /**
     * Shared so that all calls reuse one connection pool and one thread pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** POSTs RegisterData JSON to the account server's /register. */
    public static void register(String json, CallBackUtil callBack) {
        // The localhost default applies when server.url is unset.
        String url = System.getProperty("server.url", "http://127.0.0.1:8090") + "/register";
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);
        send(0, new Request.Builder().url(url).post(body).build(), callBack);
    }

    /** Answers {"result":0,"model","resolutions":[...],"curResolution","channel"}. */
    public static void getDeviceInfo(CallBackUtil callBack) {
        deviceGet(0, callBack, "/getDeviceInfo");
    }

    public static void setChannel(int requestCode, int channel, CallBackUtil callBack) {
        deviceGet(requestCode, callBack, "/setChannel", "channel", String.valueOf(channel));
    }

    /** resolution is "WxH". */
    public static void setResolution(int requestCode, String resolution, CallBackUtil callBack) {
        deviceGet(requestCode, callBack, "/setResolution", "resolution", resolution);
    }

    public static void setWifiNameAndPassword(int requestCode, String name, String password, CallBackUtil callBack) {
        deviceGet(requestCode, callBack, "/setWifi", "name", name, "password", password);
    }

    /** query holds name, value pairs. */
    private static void deviceGet(int requestCode, CallBackUtil callBack, String path, String... query) {
        HttpUrl.Builder url = HttpUrl.get("http://" + GlobalState.deviceIp() + ":8080" + path).newBuilder();
        // Reads name, value pairs, so query must have even length; setWifi's four strings become
        // ?name=…&password=…, with each value URL-encoded by addQueryParameter.
        for (int i = 0; i < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        send(requestCode, new Request.Builder().url(url.build()).build(), callBack);
    }

    private static void send(final int requestCode, Request request, final CallBackUtil callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.fail(requestCode, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callBack.parse(requestCode, call, response);
            }
        });
    }
}
