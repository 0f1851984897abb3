/*
 * Parses one feed entry from JSON into plain fields, and registers the entry's node and child
 * nodes in the shared NodeStore while keeping their scids. After parsing, populateCache looks
 * those scids up in the store and keeps only weak references to the nodes it finds. The node
 * getters return null once a referenced node has been collected. The scid list children and
 * childrenNodeRefs are kept index-aligned, and removeChild relies on this. An ADDED_NODES entry
 * that has no node is rejected with JSONException.
 */
package com.ixdevio.model.node;

import com.ixdevio.model.UserInfo;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News {
    /**
     * Read from the "id" key, or -1 when that key is absent.
     */
    private int pagingId;
    private String type;
    private String timeStamp;
    private String commentBody;
    private UserInfo subject;
    /**
     * Stays null when "user2" is absent or JSON null.
     */
    private UserInfo objectUser = null;
    /**
     * Empty until a "node" object is parsed; both the ADDED_NODES check and populateCache depend
     * on this empty default.
     */
    private String nodeScid = "";
    /**
     * Keeps its empty default when the node JSON has no "pod_scid".
     */
    private String podScid = "";
    private String note;
    /**
     * Child scids in feed order; when childrenNodeRefs is not null, it holds the same nodes at the
     * same indices.
     */
    private List<String> children = new ArrayList<String>();
    /**
     * Null when "comment" is missing or is not an object.
     */
    private JSONObject comment;

    private WeakReference<Node> nodeScidItemRef = null;   // this is the node that the news is about
    private WeakReference<Node> nodePodItemRef = null;    // the pod for node that the news is about
    private ArrayList<WeakReference<Node>> childrenNodeRefs = null;   // the children of the node that the news is about

    JSONObject newsJSON;

    /**
     * Throws JSONException if "user1" is missing or is not an object, or if a node or child has no
     * "scid". Nodes are stored before the ADDED_NODES check runs, so a rejected entry still leaves
     * its nodes in the store.
     */
    public News(JSONObject newsJSON) throws JSONException {
        this.newsJSON = newsJSON;

        pagingId = JsonUtils.getIntIfExists(newsJSON, "id", -1);
        type = JsonUtils.getStringIfExists(newsJSON, "type", "");
        timeStamp = JsonUtils.getStringIfExists(newsJSON, "timestamp", "");
        // Any failure here, including a missing key, leaves comment null, so commentBody falls
        // back to empty.
        try {
            comment = newsJSON.getJSONObject("comment");
        }
        catch (Exception e) {
            comment = null;
        }
        if (comment == null) {
            commentBody = "";
        }
        else {
            commentBody = JsonUtils.getStringIfExists(comment, "body", "");
        }
        note = JsonUtils.getStringIfExists(newsJSON, "note", "");
        subject = new UserInfo(newsJSON.getJSONObject("user1"));
        // isNull is true both for an absent key and for a JSON null.
        if (!newsJSON.isNull("user2")) {
            objectUser = new UserInfo(newsJSON.getJSONObject("user2"));
        }

        if (!newsJSON.isNull("node")) {
            JSONObject nodeJSON = newsJSON.getJSONObject("node");
            // addNode stores or merges the node and returns its scid; the pod scid is read
            // straight from the raw JSON.
            nodeScid = NodeStore.getInstance().addNode(nodeJSON);
            podScid = JsonUtils.getStringIfExists(nodeJSON, "pod_scid", podScid);
        }
        if (!newsJSON.isNull("children")) {
            JSONArray childrenJson = newsJSON.getJSONArray("children");
            for (int i=0; i<childrenJson.length(); i++) {
                children.add(NodeStore.getInstance().addNode(childrenJson.getJSONObject(i)));
            }
        }

        if ("ADDED_NODES".equals(type)) {
            if (nodeScid.isEmpty()) {
                throw new JSONException("Bad feed item");
            }
        }
        // Runs last so that the store already holds the node and children added above.
        populateCache();
    }

    public String getHackyDisplay() {
        return "Feed item\nType: " + type + "\nId: " + pagingId;
    }

    public JSONObject getNewsJSON() {
        return newsJSON;
    }

    public int getPagingId() {
        return pagingId;
    }
    public String getType() {
        return type;
    }
    public String getTimeStamp() {
        return timeStamp;
    }
    public String getCommentBody() {
        return commentBody;
    }
    public String getNote() {
        return note;
    }
    public UserInfo getSubject() {
        return subject;
    }
    public UserInfo getObjectUser() {
        return objectUser;
    }
    public String getNodeScid() {
        return nodeScid;
    }
    public String getPodScid() {
        return podScid;
    }
    /**
     * Removes the same index from both lists to keep them aligned, and returns false if the scid
     * is not listed. Example: with children [a, b, c], removeChild("b") drops index 1 from both
     * lists.
     */
    public boolean removeChild(String scid) {
        boolean success = true;
        int itemIndex = children.indexOf(scid);
        if (itemIndex != -1) {
            children.remove(itemIndex);
            if (childrenNodeRefs != null) {
                childrenNodeRefs.remove(itemIndex);
            }
        }
        else {
            success = false;
        }
        return success;
    }
    public List<String> getChildren() {
        return children;
    }
    /**
     * Builds the weak-reference cache as a chain: the node, then its pod, then the children. If
     * the node or its pod is not in the store, the later steps are skipped. A single child missing
     * from the store discards the whole child cache, so the cache is never a partial list that
     * would be misaligned with children.
     */
    private void populateCache() {
        Node wrkNode = NodeStore.getInstance().getNode(nodeScid);
        if (wrkNode != null) {
            nodeScidItemRef = new WeakReference<Node>(wrkNode);
            wrkNode = NodeStore.getInstance().getNode(wrkNode.getPodScid());
            if (wrkNode != null) {
                nodePodItemRef = new WeakReference<Node>(wrkNode);
                for (String childScid : children) {
                    if (NodeStore.getInstance().getNode(childScid) != null) {
                        addChild(NodeStore.getInstance().getNode(childScid));
                    }
                    else {
                        if (childrenNodeRefs != null) childrenNodeRefs.clear();
                        childrenNodeRefs = null;
                        break;
                    }
                }
            }
        }
    }
    /**
     * Returns null when there is no child cache or when any referenced node has been collected, so
     * callers get every child or nothing.
     */
    public ArrayList<Node> getChildrenNodes() {
        ArrayList<Node> children = null;
        if (childrenNodeRefs != null) {
            children = new ArrayList<Node>();
            for (WeakReference<Node> child : childrenNodeRefs) {
                if (child != null && child.get() != null) {
                    children.add(child.get());
                }
                else {
                    children = null;
                    break;
                }
            }
        }
        return children;
    }
    /**
     * Appends to childrenNodeRefs only; the children scid list is not changed.
     */
    public void addChild(Node child) {
        if (childrenNodeRefs == null) {
            childrenNodeRefs = new ArrayList<WeakReference<Node>>();
        }
        childrenNodeRefs.add(new WeakReference<Node>(child));
    }
    public Node getNodePodScidItem() {
        return ((nodePodItemRef != null) && (nodePodItemRef.get() != null)) ? nodePodItemRef.get() : null;
    }
    /**
     * Replaces the cached pod reference with a weak reference to the given node.
     */
    public void setNodePodScidItem(Node node) {
        nodePodItemRef = new WeakReference<Node>(node);
    }

    public Node getNodeScidItem() {
        return ((nodeScidItemRef != null) && (nodeScidItemRef.get() != null)) ? nodeScidItemRef.get() : null;
    }
    public void setNodeScidItem(Node node) {
        nodeScidItemRef = new WeakReference<Node>(node);
    }
}
