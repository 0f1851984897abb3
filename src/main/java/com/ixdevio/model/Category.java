/*
 * Builds a category from JSON, keeping defaults for missing keys. name and apiBase stay empty
 * strings and id becomes 0, while thumbUrl takes whatever the no-default lookup gives for an
 * absent "thumbnail_url". apiBase is read from the "url" key.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    private String thumbUrl = null;
    private String name = "", apiBase = "";
    private int id;

    public Category(JSONObject categoryJson) throws JSONException {
        name = JsonUtils.getStringIfExists(categoryJson, "name", name);
        thumbUrl = JsonUtils.getStringIfExists(categoryJson, "thumbnail_url");
        apiBase = JsonUtils.getStringIfExists(categoryJson, "url", apiBase);
        id = JsonUtils.getIntIfExists(categoryJson, "id", 0);
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getName() {
        return name;
    }

    public String getApiBase() {
        return apiBase;
    }

    public int getId() {
        return id;
    }

}
