package com.drasano.idepstech.listeners;

import android.app.Activity;

import com.ipotensic.baselib.okhttp.CallBackUtil;
import com.ipotensic.baselib.okhttp.JsonParser;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads the "result" code of a JSON answer; both outcomes arrive on the main thread.
 */
public abstract class ResultListener extends CallBackUtil<Integer> {

    // CallBackUtil already calls back on the main thread, so the activity is not kept.
    public ResultListener(Activity activity) {
    }

    @Override
    public Integer onParseResponse(int requestCode, Call call, Response response) throws Exception {
        // An unreadable answer throws, and CallBackUtil reports it through onFailure.
        return JsonParser.getResultCode(response.body().string());
    }

    @Override
    public void onResponse(int requestCode, Integer result) {
        onResponseInMainThread(requestCode, result);
    }

    @Override
    public void onFailure(int requestCode, Call call, Exception e) {
        onFailed(requestCode, e);
    }

    public abstract void onResponseInMainThread(int requestCode, int result);

    public abstract void onFailed(int requestCode, Exception e);
}
