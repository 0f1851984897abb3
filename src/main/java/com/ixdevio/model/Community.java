package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community a user belongs to. The public community is the open one everybody shares; a
 * branded community is one with its own look, e.g. a school.
 */
public class Community {
    private final String name;
    private final int id;
    private final boolean isPublic;
    private final boolean branding;

    public Community(JSONObject json) throws JSONException {
        name = json.getString("name");
        id = JsonUtils.getIntIfExists(json, "id", 0);
        isPublic = JsonUtils.getBooleanIfExists(json, "is_public", true);
        branding = JsonUtils.getBooleanIfExists(json, "branding", false);
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isPublicIxdevio() {
        return isPublic;
    }

    public boolean getBrandingBoolean() {
        return branding;
    }
}
