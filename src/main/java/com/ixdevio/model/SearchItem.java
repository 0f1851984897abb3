/*
 * Wraps one search result read from JSON. For "pod" results, the embedded node is registered in
 * NodeStore and its public flag is kept.
 */
package com.ixdevio.model;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeFactory;
import com.ixdevio.model.node.NodeStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchItem {

	private final String title;
    private final String imageUrl;
    private final String description;
    private final String itemUuid;
    private final String type;
    private final String scid;
    private final boolean canEdit;
    private final String subtitle;

    public SearchItem(JSONObject searchResultSet) throws JSONException
    {
        // Each of these keys is required, and getString throws a JSONException when one is
        // missing.
        title = searchResultSet.getString("title");
        imageUrl = searchResultSet.getString("image_url");
        description = searchResultSet.getString("description");
        subtitle = searchResultSet.getString("subtitle");
        itemUuid = searchResultSet.getString("uuid");
        type = searchResultSet.getString("type");
        if (type.equals("pod"))
        {
            // The node JSON is used twice: once through NodeFactory, only to read isPublic, and
            // once added to NodeStore, whose return value becomes scid.
            Node innerNode = NodeFactory.makeNode(searchResultSet.getJSONObject("node"));
            scid = NodeStore.getInstance().addNode(searchResultSet.getJSONObject("node"));
            canEdit = innerNode.isPublic();
        }
        else
        {
            // Results that are not pods get an empty scid and are always editable.
            scid = "";
            canEdit = true;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getItemUuid() {
        return itemUuid;
    }

    public String getType() {
        return type;
    }

    public String getScid() {
        return scid;
    }

    /**
     * Returns a boxed Boolean built from the primitive field.
     */
    public Boolean isCanEdit() {
        return canEdit;
    }
}
