/*
 * Base for modules that carry a title read from JSON, with subclasses reporting their item count.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A titled module holding items of type T.
 */
public abstract class ModuleContainer<T> {
    private String title = "";

    public ModuleContainer(JSONObject json) throws JSONException {
        title = JsonUtils.getStringIfExists(json, "title", title);
    }

    /**
     * Can be called again with later JSON; an absent or null "title" keeps the current title, so
     * the title is never null.
     */
    public void parseJson(JSONObject json) throws JSONException {
        title = JsonUtils.getStringIfExists(json, "title", title);
    }

    public String getTitle() {
        return title;
    }

    public abstract int size();
}
