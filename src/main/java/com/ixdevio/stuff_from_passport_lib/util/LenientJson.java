package com.ixdevio.stuff_from_passport_lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text read without checked exceptions: unreadable text reads as an empty object, and a
 * missing number as 0.
 */
public class LenientJson {
    private JSONObject json;

    public LenientJson(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    public int getInt(String key) {
        return json.optInt(key, 0);
    }
}
