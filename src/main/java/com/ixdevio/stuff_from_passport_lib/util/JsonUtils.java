package com.ixdevio.stuff_from_passport_lib.util;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads optional values from JSON objects; a key that is absent or JSON null gives the fallback.
 */
public class JsonUtils {

    private static boolean has(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    public static String getStringIfExists(JSONObject json, String key, String fallback) {
        return has(json, key) ? json.optString(key, fallback) : fallback;
    }

    public static String getStringIfExists(JSONObject json, String key) {
        return getStringIfExists(json, key, null);
    }

    public static int getIntIfExists(JSONObject json, String key, int fallback) {
        return has(json, key) ? json.optInt(key, fallback) : fallback;
    }

    public static int getIntIfExists(JSONObject json, String key) {
        return getIntIfExists(json, key, 0);
    }

    public static boolean getBooleanIfExists(JSONObject json, String key, boolean fallback) {
        return has(json, key) ? json.optBoolean(key, fallback) : fallback;
    }

    public static boolean getBooleanIfExists(JSONObject json, String key) {
        return getBooleanIfExists(json, key, false);
    }

    /**
     * The value as text (objects and arrays as their JSON), null when absent.
     */
    public static String getString(JSONObject json, String key) {
        return has(json, key) ? json.opt(key).toString() : null;
    }

    /**
     * Builds one T per element of the array at key, through T's JSONObject constructor.
     */
    public static <T> List<T> consumeJSONArray(JSONObject json, String key, Class<T> cls) throws JSONException {
        ArrayList<T> list = new ArrayList<T>();
        JSONArray array = json.getJSONArray(key);
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(cls.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
            }
        } catch (ReflectiveOperationException e) {
            throw new JSONException(e.toString());
        }
        return list;
    }

    /**
     * True for a JSON object reply without a non-empty "errors".
     */
    public static boolean isSuccess(String reply) {
        if (reply == null) {
            return false;
        }
        try {
            JSONObject json = JSONObjectInstrumentation.init(reply);
            JSONArray errors = json.optJSONArray("errors");
            return errors == null ? !has(json, "errors") : errors.length() == 0;
        } catch (JSONException e) {
            return false;
        }
    }
}
