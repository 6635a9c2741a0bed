/*
 * RequestClient hands each response to parse and each network error to fail. Both post to the main
 * thread through a new Handler each time, so no caller needs a looper of its own.
 */
package com.ipotensic.baselib.okhttp;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of RequestClient. onParseResponse runs on okhttp's worker thread (an exception it
 * throws goes to onFailure); onFailure and onResponse run on the main thread.
 */
public abstract class CallBackUtil<T> {

    public abstract T onParseResponse(int requestCode, Call call, Response response) throws Exception;

    public abstract void onFailure(int requestCode, Call call, Exception e);

    public abstract void onResponse(int requestCode, T response);

    void parse(final int requestCode, Call call, Response response) {
        // Try-with-resources closes the response even when parsing throws, so onParseResponse must
        // read the body before returning.
        try (Response r = response) {
            // A null result is still posted to onResponse.
            final T result = onParseResponse(requestCode, call, r);
            post(new Runnable() {
                @Override
                public void run() {
                    onResponse(requestCode, result);
                }
            });
        } catch (Exception e) {
            fail(requestCode, call, e);
        }
    }

    void fail(final int requestCode, final Call call, final Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(requestCode, call, e);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
