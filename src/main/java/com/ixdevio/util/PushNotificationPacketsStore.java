package com.ixdevio.util;

import android.content.Intent;

import com.android.volley.Request;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.StoreItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The packets behind push notifications, keyed by the api path a push names (its "n" extra). A
 * packet is the server's reply itself: notification_type plus the user, node or pod it is about.
 */
public class PushNotificationPacketsStore extends Store<JSONObject> {
    public static final String BM_PACKET_UPDATED = "com.ixdevio.push_packet_updated";
    /**
     * A stored packet will do.
     */
    public static final int MODE_STORED = 0;
    /**
     * Only a packet fetched now will do.
     */
    public static final int MODE_FRESH = 1;
    private static PushNotificationPacketsStore _instance = null;

    private PushNotificationPacketsStore() {}

    public static PushNotificationPacketsStore getInstance() {
        if (_instance == null) {
            _instance = new PushNotificationPacketsStore();
        }
        return _instance;
    }

    /**
     * wakefulIntent is the push service's intent when the service asks, else null; the service's
     * listener releases its wake lock, so the getter has no use for it.
     */
    public StoreItemGetter getGetter(String api, Intent wakefulIntent, int mode) {
        return new PacketGetter(api, mode);
    }

    @Override
    protected String _addOrUpdateFromJson(String api, JSONObject packet, boolean doCompleteCheck) throws JSONException {
        items.put(api, new StoreItem<JSONObject>(packet));
        return api;
    }

    @Override
    protected String getBroadcastAction() {
        return BM_PACKET_UPDATED;
    }

    private static class PacketGetter implements StoreItemGetter<JSONObject> {
        private final String api;
        private final int mode;

        PacketGetter(String api, int mode) {
            this.api = api;
            this.mode = mode;
        }

        @Override
        public boolean isItemComplete(JSONObject packet) {
            return mode == MODE_STORED;
        }

        @Override
        public StoreRequestBuilder getRequestBuilder() {
            return new StoreRequestBuilder(api, Request.Method.GET, null);
        }

        @Override
        public void processResponse(String storeKey, JSONObject response) throws Exception {
            getInstance().addOrUpdateFromJson(storeKey, response);
        }
    }
}
