package com.ixdevio.model;

import com.ixdevio.model.node.NodeStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of pods: the pods go into the NodeStore, the row keeps their scids.
 */
public class IxdevioPodCollection extends IxdevioCollection<String> {

    public IxdevioPodCollection(JSONObject collectionJson, String itemsKey) throws JSONException {
        super(collectionJson);
        items = new ArrayList<String>();
        JSONArray pods = collectionJson.getJSONArray(itemsKey);
        for (int i = 0; i < pods.length(); i++) {
            items.add(NodeStore.getInstance().addNode(pods.getJSONObject(i)));
        }
    }

    public String getPodScid(int index) {
        return get(index);
    }

    /**
     * The row of followed pods gains a newly followed pod first and loses an unfollowed one.
     */
    @Override
    public void followPod(String scid, boolean followed) {
        if (getSubType() != FOLLOWING_SUBTYPE) {
            return;
        }
        items.remove(scid);
        if (followed) {
            items.add(0, scid);
        }
    }
}
