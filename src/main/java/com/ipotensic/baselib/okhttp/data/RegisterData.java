/*
 * Gathers the six register fields into an ordered map and writes them out as one JSON object
 * string.
 */
package com.ipotensic.baselib.okhttp.data;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Body of the account server's register request. */
public class RegisterData {
    /**
     * Insertion order is kept, so the JSON lists email first and type last.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public RegisterData(String email, String password, String nickname, String country, String phone, String type) {
        fields.put("email", email);
        fields.put("password", password);
        fields.put("nickname", nickname);
        fields.put("country", country);
        fields.put("phone", phone);
        fields.put("type", type);
    }

    public String getJsonString() {
        return new JSONObject(fields).toString();
    }
}
