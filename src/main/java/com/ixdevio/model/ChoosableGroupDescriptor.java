/*
 * Holds pod, group, module and user identifiers, titles and icon URLs, plus an enabled flag, all
 * read once from a JSON object. Every field is final, so an instance never changes after
 * construction. Only the pod, group and module UUIDs are served through the GroupDescriptor
 * interface; the other values have plain getters.
 */
package com.ixdevio.model;

import com.ixdevio.content_uploader.GroupDescriptor;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pod, group and module information read from JSON.
 */
public class ChoosableGroupDescriptor implements GroupDescriptor {
    private final String podIconUrl, podUuid, podName;
    private final String groupIconUrl, groupTitle, groupUuid;
    private final String moduleIconUrl, moduleUuid, moduleTitle;
    private final String userUuid, userDisplayName;
    private final boolean isIxdevioEnabled;

    /**
     * Each string uses the no-default form of getStringIfExists, so a missing key yields whatever
     * that helper returns for absent values. The names pair up as JSON keys: for example,
     * groupTitle comes from "group_title" and moduleUuid from "module_uuid".
     */
    public ChoosableGroupDescriptor(JSONObject inJSON) throws JSONException {
        podIconUrl = JsonUtils.getStringIfExists(inJSON, "pod_icon_url");
        podUuid = JsonUtils.getStringIfExists(inJSON, "pod_uuid");
        podName = JsonUtils.getStringIfExists(inJSON, "pod_name");

        groupIconUrl = JsonUtils.getStringIfExists(inJSON,"group_icon_url");
        groupTitle = JsonUtils.getStringIfExists(inJSON, "group_title");
        groupUuid = JsonUtils.getStringIfExists(inJSON,"group_uuid");

        moduleIconUrl = JsonUtils.getStringIfExists(inJSON,"module_icon_url");
        moduleUuid = JsonUtils.getStringIfExists(inJSON,"module_uuid");
        moduleTitle = JsonUtils.getStringIfExists(inJSON, "module_title");

        userUuid = JsonUtils.getStringIfExists(inJSON, "user_uuid");
        userDisplayName = JsonUtils.getStringIfExists(inJSON, "user_display_name");

        // The flag comes from "is_ixdevio_enabled"; an absent key is handled by
        // getBooleanIfExists.
        isIxdevioEnabled = JsonUtils.getBooleanIfExists(inJSON, "is_ixdevio_enabled");
    }

    public String getPodIconUrl() {
        return podIconUrl;
    }

    /**
     * This is one of the three overrides from GroupDescriptor, together with getGroupUuid and
     * getModuleUuid.
     */
    @Override
    public String getPodUuid() {
        return podUuid;
    }

    public String getPodName() {
        return podName;
    }

    public String getGroupIconUrl() {
        return groupIconUrl;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    @Override
    public String getGroupUuid() {
        return groupUuid;
    }

    public String getModuleIconUrl() {
        return moduleIconUrl;
    }

    @Override
    public String getModuleUuid() {
        return moduleUuid;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public boolean isIxdevioEnabled() {
        return isIxdevioEnabled;
    }
}
