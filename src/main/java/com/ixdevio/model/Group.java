/*
 * Holds a group's descriptive fields and the details of its creator and last modifier as strings
 * parsed from JSON. The constructor and both mergeJson overloads run the same extraction. That
 * extraction overwrites a field only when its key is present, so a later partial JSON updates just
 * the fields it carries and keeps the rest. Fields that no JSON has supplied keep their
 * empty-string defaults.
 */
package com.ixdevio.model;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Group {
    /**
     * Each field starts as an empty string, so a key missing from the first JSON leaves "" rather
     * than null.
     */
    private String
            scid="",
            name="",
            url = "",
            description="",
            visibility="",
            users_url = "",
            image_url="",
            created = "",
            created_by_user_uuid = "",
            created_by_user_display_name = "",
            created_by_user_profile_url = "",
            created_by_user_profile_pic_url = "",
            last_modified = "",
            last_modified_by_user_uuid = "",
            last_modified_by_user_display_name = "",
            last_modified_by_user_profile_url = "",
            last_modified_by_user_profile_pic_url = "";

    public static void create() {
    }

    public static void read(String scid) {
    }

    public static void update(String scid) {
    }

    public static void delete(String scid) {
    }

    /**
     * Construction is simply the first merge, applied over the empty defaults.
     */
    public Group(JSONObject nodeJson) throws JSONException
    {
        _extractJson(nodeJson);
    }

    public void mergeJson(String nodeJson) throws JSONException {
        // The text is parsed through JSONObjectInstrumentation.init before merging; malformed text
        // throws JSONException.
        mergeJson(JSONObjectInstrumentation.init(nodeJson));
    }

    /**
     * For example, after building from {"name":"A","url":"u"}, merging {"name":"B"} leaves name as
     * B and url as u.
     */
    public void mergeJson(JSONObject nodeJson) throws JSONException
    {
        _extractJson(nodeJson);
    }

    private void _extractJson(JSONObject groupJson) throws JSONException
    {
        // Each lookup passes the field's current value as its default. This is what makes repeated
        // calls a merge rather than a reset. The JSON keys match the field names exactly.
        scid = JsonUtils.getStringIfExists(groupJson, "scid", scid);
        name = JsonUtils.getStringIfExists(groupJson, "name", name);
        description = JsonUtils.getStringIfExists(groupJson, "description", description);
        visibility = JsonUtils.getStringIfExists(groupJson, "visibility", visibility);
        url = JsonUtils.getStringIfExists(groupJson, "url", url);
        users_url = JsonUtils.getStringIfExists(groupJson, "users_url", users_url);
        image_url = JsonUtils.getStringIfExists(groupJson, "image_url", image_url);
        created = JsonUtils.getStringIfExists(groupJson, "created", created);
        created_by_user_uuid = JsonUtils.getStringIfExists(groupJson, "created_by_user_uuid", created_by_user_uuid);
        created_by_user_display_name = JsonUtils.getStringIfExists(groupJson, "created_by_user_display_name", created_by_user_display_name);
        created_by_user_profile_url = JsonUtils.getStringIfExists(groupJson, "created_by_user_profile_url", created_by_user_profile_url);
        created_by_user_profile_pic_url = JsonUtils.getStringIfExists(groupJson, "created_by_user_profile_pic_url", created_by_user_profile_pic_url);
        last_modified = JsonUtils.getStringIfExists(groupJson, "last_modified", last_modified);
        last_modified_by_user_uuid = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_uuid", last_modified_by_user_uuid);
        last_modified_by_user_display_name = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_display_name", last_modified_by_user_display_name);
        last_modified_by_user_profile_url = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_profile_url", last_modified_by_user_profile_url);
        last_modified_by_user_profile_pic_url = JsonUtils.getStringIfExists(groupJson, "last_modified_by_user_profile_pic_url", last_modified_by_user_profile_pic_url);
    }

    public String getScid() {
        return scid;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getDescription() {
        return description;
    }

    public String getUsers_url() {
        return users_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getCreated() {
        return created;
    }

    public String getCreated_by_user_uuid() {
        return created_by_user_uuid;
    }

    public String getCreated_by_user_profile_url() {
        return created_by_user_profile_url;
    }

    public String getCreated_by_user_display_name() {
        return created_by_user_display_name;
    }

    public String getCreated_by_user_profile_pic_url() {
        return created_by_user_profile_pic_url;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public String getLast_modified_by_user_uuid() {
        return last_modified_by_user_uuid;
    }

    public String getLast_modified_by_user_display_name() {
        return last_modified_by_user_display_name;
    }

    public String getLast_modified_by_user_profile_url() {
        return last_modified_by_user_profile_url;
    }

    public String getLast_modified_by_user_profile_pic_url() {
        return last_modified_by_user_profile_pic_url;
    }
}
