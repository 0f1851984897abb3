package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the items of a container from their JSON.
 */
public class ItemsContainer {

    public static class JSONConsumer<T> {

        public List<T> consumeJSONArray(JSONObject json, String key, Class<T> cls) throws JSONException {
            return JsonUtils.consumeJSONArray(json, key, cls);
        }
    }
}
