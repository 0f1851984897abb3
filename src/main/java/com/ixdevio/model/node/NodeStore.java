/*
 * Keeps one in-memory map of Node objects keyed by scid, built from JSON and fetched through the
 * Store base class. Adding a node links it into its stored parent's child list when that parent is
 * complete. Deleting or moving a node unlinks it from its parent and posts an event on the
 * VolleyBall bus; deleting also drops every descendant. Placeholder nodes use "_pending_" ids
 * until pendingNodeFinished swaps in the real node. Batch requests report through ManyListener,
 * and a background queue spreads depth-1 refreshes over numConnections lanes, each lane refreshing
 * one scid at a time.
 */
package com.ixdevio.model.node;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.StoreItem;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeStore extends Store<Node> {
    /**
     * Created lazily by getInstance; freeInstance drops it, so the next getInstance call builds a
     * new, empty store.
     */
    private static NodeStore _instance = null;
    /**
     * Number of low-priority lanes; slListener and the queues are sized from it.
     */
    private static int numConnections = 2;


    public static final String BM_REFRESH_VIEW = "com.ixdevio.pod_updated";

    /**
     * Static and only incremented, so placeholder ids such as _pending_0 and _pending_1 are not
     * reused, even after freeInstance.
     */
    private static int pendingNumber = 0;

    private NodeStore() {}

    public static NodeStore getInstance() {
        if (_instance == null) {
            _instance = new NodeStore();
        }
        return _instance;
    }

    public static void freeInstance() {
        _instance = null;
    }

    /**
     * Reports 0 without creating an instance when none exists.
     */
    public static int size() {
        return _instance == null ? 0 : _instance.items.size();
    }

    // use this to for nodes that don't know their scid yet, we will update when we get the scid.
    public static String getAPendingID() {
        return "_pending_" + pendingNumber++;
    }

    Node getNode(String scid) {
        return items.containsKey(scid) ?  items.get(scid).getItem() : null;
    }

    /**
     * The node is looked up before anything is removed, so its recorded parent can still be found.
     * The event lists the descendants and then the deleted scid. Example: deleting A, which has
     * child B and grandchild C, removes B, C and A and posts [B, C, A].
     */
    void scidDeleted(String scid) {
        // remove it from its parent if we have the parent
        Node deletedNode = findNode(scid);
        removeFromParent(scid, deletedNode);

        // remove the children
        List<String> orphans = findOrphans(scid);
        orphans.add(scid);
        for (String orphan : orphans) {
            items.remove(orphan);
        }

        VolleyBall.getInstance().getBus().post(new Node.oeNodeDeleted(orphans));
    }

    /**
     * Listeners receive the same deletion event, but only the link in the parent's child list is
     * removed; the moved node and its descendants stay in the store.
     */
    void scidMoved(String scid) {
        // remove it from its parent if we have the parent
        Node movedNode = findNode(scid);
        removeFromParent(scid, movedNode);

        List<String> orphans = new ArrayList<String>();
        orphans.add(scid);

        VolleyBall.getInstance().getBus().post(new Node.oeNodeDeleted(orphans));
    }

    /**
     * Does nothing for an unknown pending id. The placeholder is removed and unlinked first. On
     * success the real node is added, and _addOrUpdateFromJson links it to its parent. The event
     * carries a null node on failure and is posted on the main looper.
     */
    public void pendingNodeFinished(String pendingID, JSONObject nodeJson, boolean success) throws JSONException {
        if (items.containsKey(pendingID)) {
            final String scid;
            Node replacementNode = null;
            Node pendingNode = items.get(pendingID).getItem();
            items.remove(pendingID);
            removeFromParent(pendingID, pendingNode);
            if (success) {
                scid = addNode(nodeJson);
                replacementNode = items.get(scid).getItem();
            }

            // incase we are not running on the UI lets bump over there
            final Node replaceNode = replacementNode;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VolleyBall.getInstance().getBus().post(new Node.oeNodePendingFinished(pendingID, replaceNode, success));
                }
            });

        }
    }

    /**
     * Every descendant of scid, not including scid itself.
     */
    private List<String> findOrphans(String scid) {
        List<String> orphans = new ArrayList<String>();
        getAllChildren(scid, orphans);
        return orphans;
    }

    /**
     * Uses the stored node's own child list when there is one; otherwise it scans the store for
     * nodes whose parent is scid. All direct children are appended before recursing, so for A with
     * [B, D] and B with [C], the result is [B, D, C].
     */
    private void getAllChildren(String scid, List<String> orphans) {
        Node node = findNode(scid);
        List<String> directDescendant = null;
        if (node != null) {
            directDescendant = node.getChildren();
        }
        else {
            directDescendant = getDirectDescendant(scid);
        }

        if (directDescendant != null) {
            orphans.addAll(directDescendant);
            for (String child : directDescendant) {
                getAllChildren(child, orphans);
            }
        }
    }

    /**
     * Full scan of the store; returns null rather than an empty list when nothing matches.
     */
    private List<String> getDirectDescendant(String scid) {
        List<String> children = null;

        for (StoreItem<Node> nodeItem : items.values()) {
            Node node = nodeItem.getItem();
            if (node.getParentScid().equals(scid)) {
                if (children == null) {
                    children = new ArrayList<String>();
                }
                children.add(node.getScid());
            }
        }

        return children;
    }

    /**
     * Prefers the parent scid recorded on the node. If the node is unknown, it scans for a node
     * that lists scid as a child and uses the first one found.
     */
    private void removeFromParent(String scid, Node node) {
        Node parentNode;
        if (node != null) {
            parentNode = findNode(node.getParentScid());
        }
        else {
            parentNode = findParentNode(scid);
        }
        if (parentNode != null) {
            parentNode.removeChild(scid);
        }
    }

    private Node findParentNode(String scid) {
        Node returnNode = null;
        for (StoreItem<Node> nodeItem : items.values()) {
            Node node = nodeItem.getItem();
            if (node.getChildren() != null && node.getChildren().contains(scid)) {
                returnNode = node;
                break;
            }
        }
        return returnNode;
    }

    private Node findNode(String scid) {
        Node node = null;
        StoreItem<Node> nodeItem = items.get(scid);
        if (nodeItem != null) {
            node = nodeItem.getItem();
        }
        return node;
    }

    @Override
    protected void _refresh(String storeKey, StoreItemGetter siGetter, Request.Priority priority) {
        super._refresh(storeKey, siGetter, priority);
    }

    /**
     * Merges into an existing node, or creates one through NodeFactory. Then, if the parent is
     * stored and complete, scid is added to the parent's child list; an absent or incomplete
     * parent gets no link.
     */
    @Override
    protected String _addOrUpdateFromJson(String scid, JSONObject json, boolean shouldBroadcastMessage) throws JSONException {
        Node node;
        if (items.containsKey(scid)) {
            // item is already in store, so just update it
            node = items.get(scid).getItem();
            node.mergeJson(json);
        } else {
            // item is not in store yet, build if from scratch
            node = NodeFactory.makeNode(json);
            items.put(scid, new StoreItem<Node>(node));
        }

        // if we have parents
        String parentScid = node.getParentScid();
        if (!parentScid.isEmpty()) {
            if (items.containsKey(parentScid)) {
                Node parentNode = items.get(parentScid).getItem();
                if (parentNode.isComplete()) {
                    parentNode.addChild(scid);
                }
            }
        }
        return scid;
    }

    @Override
    protected String getBroadcastAction() {
        return BM_REFRESH_VIEW;
    }

    /**
     * Replaces any earlier manyListener field and requests each scid at depth 0.
     */
    public void requestMany(List<String> storeKeys, StoreManyNodeListener listener) {
        manyListener = new ManyListener(storeKeys, listener);
        for (String scid : storeKeys) {
            request(scid, getGetter(scid, 0), manyListener);
        }
    }
    public void requestManyNoCheck_hack(List<String> storeKeys, StoreManyNodeListener listener) {
        manyListener = new ManyListener(storeKeys, listener);
        for (String scid : storeKeys) {
            request(scid, getGetter(scid, 0), manyListener);
        }
    }

    /**
     * Throws JSONException when "scid" is missing, and returns the key under which the node was
     * stored.
     */
    public String addNode(JSONObject json) throws JSONException {
        String scid = json.getString("scid");
        addOrUpdateFromJson(scid, json);
        return scid;
    }

    /**
     * Unlinks the node from its stored parent, removes it, then removes each of its children
     * recursively in the same way.
     */
    public void removeNode_old(String scid) {
        if (items.containsKey(scid)) {
            Node child = items.get(scid).getItem();
            if (items.containsKey(child.getParentScid())) {
                Node parentNode = items.get(child.getParentScid()).getItem();
                parentNode.removeChild(scid);
            }
            items.remove(scid);
            if (child.getChildren() != null) {
                for (String Childscid : child.getChildren()) {
                    removeNode_old(Childscid);
                }
            }
        }
    }

/**
 * The batch in progress; ManyListener clears this field when its batch finishes or fails.
 */
ManyListener manyListener = null;


    public static PodStoreItemGetter getGetter(String scid, int depth) {
        return new PodStoreItemGetter(scid, depth);
    }

    /**
     * Requests path n/<scid>/_ with a depth query. The constructor always overwrites the default
     * depth of 2.
     */
    public static class PodStoreItemGetter implements StoreItemGetter<Node> {
        private int depth = 2;
        private String scid = "";
        public PodStoreItemGetter(String scid, int depth) {
            this.scid = scid;
            this.depth = depth;
        }
        @Override
        public StoreRequestBuilder getRequestBuilder() {
            // For scid abc at depth 1, the path segments are n, abc and _, with the query depth=1.
            Uri.Builder api = new Uri.Builder();
            api.appendEncodedPath("n").appendEncodedPath(this.scid)
                    .appendEncodedPath("_")
                    .appendQueryParameter("depth", Integer.toString(depth));
            return new StoreRequestBuilder(api.toString(),
                    Request.Method.GET, null).setAccept("application/vnd.ixdevio-node+json;v=1");
        }

        @Override
        public void processResponse(String storeKey, JSONObject response) throws Exception {
            // A non-empty "errors" array fails the request. Otherwise the "node" object is stored
            // under storeKey, not under the scid inside the JSON.
            JSONArray errors = response.optJSONArray("errors");
            if (errors != null && errors.length() > 0) {
                throw new Exception();
            }

            JSONObject node = response.getJSONObject("node");

            NodeStore.getInstance().addOrUpdateFromJson(storeKey, node);

        }

        @Override
        public boolean isItemComplete(Node item) {
            // Depth 0 accepts any stored item, however partial.
            if (depth == 0) {
                return true;
            }
            return item.isComplete();
        }
    }

    /**
     * Places results in the order of the requested keys and reports once: success after targetSize
     * successes, or failure on the first error. The done flag makes later callbacks be ignored.
     * Example: for keys [a, b, c] answered c, a, b, the nodes fill slots 2, 0 and 1, and success
     * fires on the third reply.
     */
    private class ManyListener implements Store.StoreListener<Node> {
        private final List<String> inKeys;
        private final StoreManyNodeListener listener;
        private int count = 0;
        private Node[] nodes;
        private int targetSize;
        private boolean done = false;

        public ManyListener(List<String> inKeys, StoreManyNodeListener listener) {
            // A copy: the caller's list may be a node's child list, which changes when a
            // placeholder child is replaced while the batch loads.
            this.inKeys = new ArrayList<String>(inKeys);
            this.listener = listener;
            targetSize = inKeys.size();
            nodes = new Node[targetSize];
        }

        @Override
        public void requestSuccess(Node item) {
            if (done == false) {
                int index = inKeys.indexOf(item.getScid());
                nodes[index] = item;
                count++;
                if (count == targetSize) {
                    listener.requestSuccess(nodes);
                    done = true;
                    NodeStore.this.manyListener = null;
                }
            }
        }

        @Override
        public void requestFailed(int errorCode) {
            if (done == false) {
                listener.requestFailed();
                done = true;
                NodeStore.this.manyListener = null;
            }
        }
    }

public static interface StoreManyNodeListener {
        void requestSuccess(Node[] nodes);
        void requestFailed();
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Super Low priority listener section
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<ArrayList<String>> superLowPriorityQueue = null;
    /**
     * One listener per lane; a null entry means that lane is idle.
     */
    private SuperLowPriorityListener[] slListener = new SuperLowPriorityListener[numConnections];

    /**
     * Works through one low priority queue: when a request returns, the scid is dropped from
     * the queue and the next one in that queue is refreshed.
     */
    private class SuperLowPriorityListener implements StoreListener<Node> {
        private final int whichQueue;

        public SuperLowPriorityListener(int whichQueue) {
            this.whichQueue = whichQueue;
        }

        @Override
        public void requestSuccess(Node item) {
            handleReturn();
        }

        @Override
        public void requestFailed(int errorCode) {
            handleReturn();
        }

        /**
         * Index 0 is always the request in flight, because a lane only starts when it is empty and
         * idle. The finished head is dropped and the next scid is refreshed at depth 1 with this
         * same listener; an emptied lane goes idle.
         */
        private void handleReturn() {
            superLowPriorityQueue.get(whichQueue).remove(0);
            if (superLowPriorityQueue.get(whichQueue).isEmpty()) {
                slListener[whichQueue] = null;
            }
            else {
                NodeStore.getInstance().refresh_lowPriority(superLowPriorityQueue.get(whichQueue).get(0),
                        NodeStore.getGetter(superLowPriorityQueue.get(whichQueue).get(0), 1),
                        slListener[whichQueue]);
            }
        }
    }

    /**
     * Appends the scid to the shortest lane. If that lane is idle, its refresh starts right away;
     * otherwise the scid waits until handleReturn reaches it.
     */
    public void addScidToSuperLowPriorityQueue(String scid) {
        initializeSuperLow();
        int slToUse = getSmallestSL();
        superLowPriorityQueue.get(slToUse).add(scid);
        if (slListener[slToUse] == null) {
            slListener[slToUse] = new SuperLowPriorityListener(slToUse);
            NodeStore.getInstance().refresh_lowPriority(scid, NodeStore.getGetter(scid, 1),
                    slListener[slToUse]);
        }
    }

    /**
     * The lowest index wins ties: sizes [3, 1] give 1, and sizes [2, 2] give 0. A lane holding
     * 2500 or more scids is never picked, and the result is -1 if every lane is that long.
     */
    private int getSmallestSL() {
        int minSize = 2500;
        int currentMin = -1;
        for (int i=0; i<numConnections; i++) {
            if (superLowPriorityQueue.get(i).size() < minSize) {
                minSize = superLowPriorityQueue.get(i).size();
                currentMin = i;
            }
        }
        return currentMin;
    }

    /**
     * On first use, creates numConnections empty lanes and marks each one idle.
     */
    private void initializeSuperLow() {
        if (superLowPriorityQueue == null) {
            superLowPriorityQueue = new ArrayList<ArrayList<String>>(numConnections);
            for (int i=0; i<numConnections; i++) {
                superLowPriorityQueue.add(new ArrayList<String>());
                slListener[i] = null;
            }
        }
    }
}
