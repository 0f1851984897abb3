/*
 * Plain holder of a profile link's name, url and uuid; each field starts empty, and the setters
 * store whatever they are given, so a field can be null after a set.
 */
package com.ixdevio.stuff_from_passport_lib.api;

/**
 * One named link of a user's profile.
 */
public class ProfileLink {
    private String name = "";
    private String url = "";
    private String uuid = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
