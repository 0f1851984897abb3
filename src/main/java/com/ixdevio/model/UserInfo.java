package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.api.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as a news item names it.
 */
public class UserInfo extends User {

    public UserInfo(JSONObject json) throws JSONException {
        mergeJson(json);
    }
}
