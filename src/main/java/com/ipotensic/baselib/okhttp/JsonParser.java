package com.ipotensic.baselib.okhttp;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /** The "result" code of a device or server answer. */
    public static int getResultCode(String json) throws JSONException {
        return getIntValue(json, "result");
    }

    public static int getIntValue(String json, String key) throws JSONException {
        return new JSONObject(json).getInt(key);
    }
}
