/*
 * Stand-in for the push service's client library (not served by any registry): it keeps the
 * alias and the notification builder the app sets. No push service is contacted.
 */
package com.urbanairship.push;

public class PushManager {
    private static final PushManager instance = new PushManager();
    private String alias = null;
    private BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder();

    public static PushManager shared() {
        return instance;
    }

    /**
     * The name pushes are addressed to; null detaches the device from any user.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setNotificationBuilder(BasicPushNotificationBuilder builder) {
        this.builder = builder;
    }

    BasicPushNotificationBuilder getNotificationBuilder() {
        return builder;
    }
}
