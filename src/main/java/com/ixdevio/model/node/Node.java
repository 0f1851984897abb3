/*
 * Represents one item of a server-side tree (pod, folder, photo, video, audio, PDF, file, feed or
 * link) built from JSON, and sends the requests that create, save, move, delete and count views of
 * such items. The static helpers first update the local NodeStore so the change shows at once,
 * then queue a Volley request whose response JSON is merged back through
 * NodeStore.addOrUpdateFromJson. Instance fields are filled only by _extractJson, which keeps the
 * current value of any key the JSON lacks, so partial JSON can be merged many times. Type-specific
 * answers such as thumbnails, display text, completeness and subtype come from a shared worker
 * chosen by the numeric type. Create, save and move results are announced by a local broadcast
 * with action BMACTION_SAVE_FINISHED.
 */
package com.ixdevio.model.node;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.getters.MultipartRequest;
import com.ixdevio.model.Permission;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.UuidListList;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.MyMixPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ixdevio.stuff_from_passport_lib.util.JsonUtils.getBooleanIfExists;
import static com.ixdevio.stuff_from_passport_lib.util.JsonUtils.getIntIfExists;
import static com.ixdevio.stuff_from_passport_lib.util.JsonUtils.getStringIfExists;

public class Node {
    /**
     * Each type has its own worker (see getWorker).
     */
    public static final int POD_TYPE = 0;
    /**
     * These are the only values getTypeFromName produces, and the getWorker switch has one case
     * for each of them.
     */
    public static final int FOLDER_TYPE = 1;
    public static final int PHOTO_TYPE = 2;
    public static final int VIDEO_TYPE = 3;
    public static final int AUDIO_TYPE = 4;
    public static final int PDF_TYPE = 5;
    public static final int FILE_TYPE = 6;
    public static final int FEED_TYPE = 7;
    public static final int LINK_TYPE = 8;
    public static final int UNKNOWN_TYPE = 9;

    /**
     * Subtype values start at 10, above the type range 0 to 9, so an int from getSubtype can never
     * be mistaken for a type value.
     */
    public static final int NO_SUBTYPE = 10;
    public static final int WORD = 11;
    public static final int EXCEL = 12;
    public static final int POWERPOINT = 13;
    public static final int KEYNOTE = 14;
    public static final int PAGES = 15;
    public static final int NUMBERS = 16;
    public static final int DROPBOX = 17;
    public static final int DRIVE = 18;
    public static final int SOUNDCLOUD = 19;
    public static final int TWITTER = 20;
    public static final int YOUTUBE = 21;
    public static final int VIMEO = 22;
    public static final int PSD = 23;
    public static final int BMP = 24;
    public static final int ICNS = 25;
    public static final int TIFF = 26;
    public static final int PCT = 27;
    public static final int ICO = 28;

    /**
     * Action of the local broadcast that tellServer sends when a create, save or move request
     * ends. Its extras are the boolean "success" and, on success only, "pod_uuid".
     */
    public static final String BMACTION_SAVE_FINISHED = "com.ixdevio.pod_saved";
    /**
     * The SAVED_ keys name entries in the string maps given to create and save, and makeJsonNode
     * copies them into JSON under the same names.
     */
    public static final String SAVED_IS_NEW_POD = "is_new";
	public static final String SAVED_TYPE = "type";
	public static final String SAVED_TITLE = "title";
    public static final String SAVED_SUMMARY = "summary";
	public static final String SAVED_KEYWORDS = "keywords";
	public static final String SAVED_SCID = "scid";
	/**
	 * save stores the local banner path under this key so that the store's copy can show the
	 * picture before the upload ends. tellServer replaces the value with cid:thumbnail whenever a
	 * file is attached.
	 */
	public static final String SAVED_THUMB_PATH = "image_src_url";
    public static final String SAVED_IS_ENABLED = "is_enabled";
    public static final String SAVED_IS_PUBLIC = "is_public";
    public static final String SAVED_THUMB_REMOVED = "thumb_removed";
    public static final String SAVED_CATEGORY = "category_id";

    /**
     * Identity strings default to "" rather than null, because equals and getIsPending call
     * methods on them directly.
     */
    private String scid = "";
    private String parentScid = "";
    private String podScid = "";
    /**
     * typeName keeps the raw server string, and setType derives type from it, so the two fields
     * always change together.
     */
    private String typeName = "";

    /**
     * A node stays UNKNOWN_TYPE, and is served by the unknown worker, until JSON supplies a
     * recognised "type".
     */
    private int type = UNKNOWN_TYPE;
    private String title = "";
    private String summary = "";
    private String artist = "";
    /**
     * -1 until "category_id" arrives; makeJsonNode parses that key as an int.
     */
    private int categoryId = -1;

    /**
     * Each of these delegates to the worker for the current type, so the result can change after
     * setType or a merge that changes "type".
     */
    public int getSubtype() { return getWorker().getSubtype(this); }
    public int getDefaultThumbSmall() {
        return getWorker().getDefaultThumbSmall(this);
    }

    public int getDefaultThumb() {
        return getWorker().getDefaultThumb(this);
    }

    public int getDefaultThumbLarge() { return getWorker().getDefaultThumbLarge(this); }

    /**
     * Immutable holder of a pending scid, the node that replaces it and whether the server
     * accepted it.
     */
    public static class oeNodePendingFinished {
        private final String scid;
        private final Node replacementNode;
        private final boolean success;
        public oeNodePendingFinished(String scid, Node replacementNode, boolean success) {
            this.scid = scid;
            this.replacementNode = replacementNode;
            this.success = success;
        }
        public boolean isSuccess() { return success; }
        public String getScid() {
            return scid;
        }
        public Node getReplacementNode() {
            return replacementNode;
        }
    }

	private String profileUrl = "";
	private String userDisplayName = "";
	private String userProfileUrl = "";
	private String userUuid = "";
	private String createdByUserDisplayName = "";
	private String createdByUserProfileUrl = "";
	private String createdByUserProfilePicUrl = "";
	private String createdByUserUuid = "";
	private String created = "";
	private String lastModifiedByUserUuid = "";
	private String lastModifiedByUserProfileUrl = "";
	private String lastModifiedByUserProfilePicUrl = "";
	public String lastModifiedByUserDisplayName = "";
	
	private String lastModified = "";
	
	private String contentUrl = "";
	private String imageUrl = "";
	private String imagePath = "";
	private String originalFilename = "";
	private int fileSize = 0;
	private String keywords = "";
	/**
	 * -1 until a "length" key is merged in.
	 */
	private int length = -1;
	
	/**
	 * Only ever raised by merges (see _extractJson), but addToViewCount raises it locally as well.
	 */
	private int viewCount = 0;
	private boolean hasViewed = false;
	private boolean isEnabled = false;
	private boolean isFollowing = false;
	/**
	 * isPublic and canEnable start true, so JSON without those keys leaves them true. The other
	 * flags start false.
	 */
	private boolean isPublic = true;
	private boolean isHidden = false;
	private boolean canEdit = false;
	private boolean canLoad = false;
	private boolean canEnable = true;
	private boolean canAdd = false;
	/**
	 * Replaced by "add_mode" when present; otherwise it stays "NORMAL".
	 */
	private String addMode = "NORMAL";
	
	private int followerCount = 0;
	private int commentCount = 0;
	private int likes = 0;
	private boolean isLiked = false;
	
	/**
	 * Stays null until JSON carries a "children" array or addChild runs, so getChildren may return
	 * null and callers must allow for that.
	 */
	protected ArrayList<String> children = null;

	/**
	 * The list itself is final. clearPermissions empties it and puts the owner back as its single
	 * entry.
	 */
	private final List<Permission> permissions = new ArrayList<Permission>();
	/**
	 * Built once in the constructor from the scid known at that time. Later merges that change
	 * scid do not rebuild it.
	 */
	private final PageableList usersFollowing;
	
	public String getTitle(){
		return title;
	}
	
	/**
	 * The worker for the current type chooses the value; the generic flag is passed through
	 * unchanged.
	 */
	public int getDisplayText(boolean generic) {
		return getWorker().getDisplayText(this, generic);
	}

	public boolean isComplete() {
		return getWorker().isComplete(this);
	}
	
	/**
	 * Raises the local count at once, then POSTs to n/<scid>/_/views and merges the returned node.
	 * The merge keeps the larger count, so a lagging server value does not undo the local step.
	 * For example, local 5 becomes 6; a reply of 5 leaves 6 and a reply of 7 gives 7.
	 */
	public static void addToViewCount(final String scid){
        Node node = NodeStore.getInstance().getNode(scid);
        if (node != null) {
            node.viewCount++;
        }

        Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("n");
		api.appendEncodedPath(scid);
		api.appendEncodedPath("_");
		api.appendEncodedPath("views");
		ApiWrapperFactory.RequestBuilder builder =
                ApiWrapperFactory.getBuilder_api(api.toString())
                .setMethod(Request.Method.POST)
                .setAcceptHeader("application/vnd.ixdevio-node+json;v=1, application/vnd.ixdevio-errors+json")
                .setResponseListener(new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply with no "node" object is ignored, and the local increment
                            // stays.
                            NodeStore.getInstance().addOrUpdateFromJson(scid, response.getJSONObject("node"));
                        } catch (JSONException e) {}
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());
	}
	
	/**
	 * Removes the node locally first, then asks the server to delete it. Both listeners are empty,
	 * so a failed request does not bring the node back into the store.
	 */
	public static void delete(final String scid) {

		String logString = "Node: deleting " + scid;
        Node node = NodeStore.getInstance().getNode(scid);
		if (node != null) {
			logString += " aka " + node.getTitle();
            // Unregisters the cached instance from the bus so it receives no further events after
            // removal.
            VolleyBall.getInstance().getBus().unregister(node);
        }
		else logString += " nodelessly ";
		
		// Runs before the request, so views built from the store drop the node at once.
		NodeStore.getInstance().scidDeleted(scid);


        boolean actuallyDelete = true;
        if (actuallyDelete) {
            ApiWrapperFactory.RequestBuilder builder =
                    ApiWrapperFactory.getNodeDeleterBuilder(scid)
                            .setResponseListener(new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                }
                            }).setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {}
                    });
            VolleyBall.getInstance().getQueue().add(builder.build());
        }
	}
	
	/**
	 * Tells the store about the move first, then PUTs {"parent_scid": destination} to
	 * n/<nodeScid>/_. tellServer's error path only reverts POSTs, so a failed move is reported by
	 * broadcast alone.
	 */
	public static void move(final String nodeScid, final String destinationScid) {
        NodeStore.getInstance().scidMoved(nodeScid);

        Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("n");
		api.appendEncodedPath(nodeScid);
		api.appendEncodedPath("_");
        Map<String, String> dict;
        dict = new HashMap<String, String>(1);
		dict.put("parent_scid", destinationScid);
		Node.tellServer(api.toString(), Request.Method.PUT, "", null, dict);
	}
	
	/**
	 * POSTs the new node to n/<destScid>/_, or to the bare path n when destScid is null. When the
	 * destination is known, a placeholder with a pending id is put in the store so it shows at
	 * once. The server reply later resolves it through pendingNodeFinished.
	 */
	public static void create(String destScid, Map<String, String> dict, 
			final File bannerFile) {
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n");
		if (destScid != null) api.appendEncodedPath(destScid).appendEncodedPath("_");

        // Taken before tellServer so both of its listeners and the placeholder share the same
        // pending id.
        final String pendingID = NodeStore.getAPendingID();
		Node.tellServer(api.toString(), Request.Method.POST, pendingID, bannerFile, dict);
        // destScid may be null here, and the event records it as given.
        MyMixPanel.newEvent("Node Created").addProp("scid", destScid).queue(BaseApplication.getContext());

		// With no destination no placeholder is added, yet a failed POST still calls
		// pendingNodeFinished with this id.
		if (destScid != null) {//requested new node in expected location
            try {
                // Uses the same typing as the request body, so the placeholder holds the same
                // fields the server receives.
                JSONObject pendingNode = makeJsonNode(dict);
                pendingNode.put("scid", pendingID);
                pendingNode.put("parent_scid", destScid);
                NodeStore.getInstance().addNode(pendingNode);
            } catch (JSONException e) {
            }
        }
	}

    /**
     * Turns a string map into typed JSON. For example,
     * {"is_public":"true","category_id":"3","title":"A"} becomes
     * {"is_public":true,"category_id":3,"title":"A"}. Only the exact text "true" gives true, so
     * "True" gives false. A non-numeric category_id throws NumberFormatException, which is not a
     * JSONException and reaches the caller.
     */
    private static JSONObject makeJsonNode(Map<String, String> dict) throws JSONException{
        JSONObject json = new JSONObject();
        List<String> booleans = Arrays.asList(SAVED_IS_ENABLED, SAVED_IS_PUBLIC, "is_hidden");
        List<String> ints = Arrays.asList(SAVED_CATEGORY);
        for (String key : dict.keySet()) {
            if (booleans.contains(key)) {
                json.put(key, dict.get(key).equals("true"));
            } else if (ints.contains(key)) {
                json.put(key, Integer.parseInt(dict.get(key)));
            } else {
                json.put(key, dict.get(key));
            }
        }

        return json;
    }

	/**
	 * Applies the edits to the store copy right away, then sends them. The caller's map is
	 * changed: the banner path is added here and tellServer may overwrite "image_src_url". Without
	 * removeBanner, the edits and any banner go in one multipart PUT.
	 */
	public static void save(final String scid, final boolean removeBanner,
                            Map<String, String> dict, final File bannerFile) {
        try {
            if (bannerFile != null) {
                // Putting the path under "image_src_url" makes the store copy's
                // getAbsoluteImageUrl return "file:" plus this path until a merge without that key
                // clears it.
                dict.put(SAVED_THUMB_PATH, bannerFile.getAbsolutePath());
            }
            // Only JSONException is caught here, so a NumberFormatException from makeJsonNode ends
            // save before any request is sent.
            NodeStore.getInstance().addOrUpdateFromJson(scid, makeJsonNode(dict));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // When the banner is removed, the PUT with the other edits is sent once the thumbnail
        // deletion has answered. If the deletion fails, the edits are still sent and the banner
        // stays. This path never uploads bannerFile.
        if (removeBanner) {
            ApiWrapperFactory.RequestBuilder builder =
                    ApiWrapperFactory.getNodeThumbDeleterBuilder(scid)
                            .setResponseListener(new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // The node returned by the thumbnail deletion is merged
                                        // before the PUT, so the store drops the old image first.
                                        JSONObject nodeJson = response.getJSONObject("node");
                                        NodeStore.getInstance().addOrUpdateFromJson(scid, nodeJson);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Uri.Builder api = new Uri.Builder();
                                    api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_");
                                    Node.tellServer(api.toString(), Request.Method.PUT, "", null, dict);
                                }
                            }).setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Uri.Builder api = new Uri.Builder();
                            api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_");
                            Node.tellServer(api.toString(), Request.Method.PUT, "", null, dict);
                        }
                    });
            VolleyBall.getInstance().getQueue().add(builder.build());
        } else {
            Uri.Builder api = new Uri.Builder();
            api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_");
            // Passing bannerFile makes tellServer attach it and mark "image_src_url" in the body.
            Node.tellServer(api.toString(), Request.Method.PUT, "", bannerFile, dict);
        }
	}
	
	/**
	 * Common sender for create, save and move. If the dict cannot become JSON, nothing is sent and
	 * no broadcast happens. On error, listeners get success=false, and a POST also resolves its
	 * pending node as failed. On success, the returned node is merged, a POST resolves its pending
	 * node or files a POD under "mine_tab", listeners get success=true with the scid, and the
	 * "putithere" collection is refreshed.
	 */
	private static void tellServer(String api, final int method, final String pendingID, final File imageFile, 
            Map<String, String> dict) {
		// Must come before makeJsonNode so the marker ends up in the body sent with the file.
		if (imageFile != null) dict.put("image_src_url", "cid:thumbnail");

		JSONObject postBody;
        try {
            postBody = makeJsonNode(dict);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        MultipartRequest request = new MultipartRequest(method,
                PassportServer.getServerString() + api,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Intent broadcastIntent = new Intent(BMACTION_SAVE_FINISHED);
                        broadcastIntent.putExtra("success", false);
                        LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(broadcastIntent);

                        // Only create sends POST and only create has a pending id; move and save
                        // pass "".
                        if (method == Request.Method.POST) {
                            try {
                                // A null replacement with success=false tells the store the
                                // placeholder was not accepted.
                                NodeStore.getInstance().pendingNodeFinished(pendingID, null, false);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }


                }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A reply without "node" or "scid" raises JSONException, which is swallowed,
                    // so no success broadcast is sent for that request.
                    JSONObject nodeJson = new JSONObject(response).getJSONObject("node");

                    String scid = nodeJson.getString("scid");
                    NodeStore.getInstance().addOrUpdateFromJson(scid, nodeJson);
                    // Only a POST resolves a pending node. A "POD" result goes into the
                    // "mine_tab" list instead, and pendingNodeFinished is not called for it.
                    if (method == Request.Method.POST) {
                        if ("POD".equals(nodeJson.getString("type"))){
                            UuidListList.getInstance().addItemToListSorted("mine_tab", nodeJson.getString("scid"));
                        } else {
                            NodeStore.getInstance().pendingNodeFinished(pendingID, nodeJson, true);
                        }
                    }

                    Intent broadcastIntent = new Intent(BMACTION_SAVE_FINISHED);
                    broadcastIntent.putExtra("success", true);
                    broadcastIntent.putExtra("pod_uuid", nodeJson.getString("scid"));
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(broadcastIntent);
                    // Runs after every successful create, save or move, not only for pods.
                    IxdevioCollectionsStore.getInstance().refreshCollection("putithere");
                } catch (JSONException e) {}
            }
        }, imageFile, postBody.toString());
        // 30-second timeout, zero retries and a backoff multiplier of zero, so a timed-out POST or
        // upload is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0));
        // Multipart sends use this queue, while addToViewCount and delete use getQueue().
        VolleyBall.getInstance().getHackDontUseQueue().add(request);
	}
	
	/**
	 * Throws JSONException when the text is not a JSON object.
	 */
	public void mergeJson(String json) throws JSONException{
		mergeJson(new JSONObject(json));
	}
	
	public void mergeJson(JSONObject nodeJson) throws JSONException {
		_extractJson(nodeJson);
	}
	
	/**
	 * Every getXIfExists call passes the current value as its default, so a key that is missing
	 * leaves its field unchanged. Merging {"title":"B"} into a node titled "A" with summary "S"
	 * gives title "B" and summary "S".
	 */
	private void _extractJson(JSONObject nodeJson) throws JSONException {
		scid = getStringIfExists(nodeJson, "scid", scid);
		parentScid = getStringIfExists(nodeJson, "parent_scid", parentScid);
		podScid = getStringIfExists(nodeJson, "pod_scid", podScid);
		title = getStringIfExists(nodeJson, "title", title);
		summary = getStringIfExists(nodeJson, "summary", summary);
		artist = getStringIfExists(nodeJson, "artist", artist);
		// Defaults to the current typeName, so JSON without "type" keeps the type, and setType
		// recomputes the int from it.
		setType(getStringIfExists(nodeJson, "type", typeName));
		categoryId = getIntIfExists(nodeJson, "category_id", categoryId);
		profileUrl = getStringIfExists(nodeJson, "profile_url", profileUrl);
		userDisplayName = getStringIfExists(nodeJson, "user_display_name", userDisplayName);
		userProfileUrl = getStringIfExists(nodeJson, "user_profile_url", userProfileUrl);
		userUuid = getStringIfExists(nodeJson, "user_uuid", userUuid);
		lastModifiedByUserUuid = getStringIfExists(nodeJson, "last_modified_by_user_uuid", lastModifiedByUserUuid);
		lastModifiedByUserProfileUrl = getStringIfExists(nodeJson, "last_modified_by_user_profile_url", lastModifiedByUserProfileUrl);
		lastModifiedByUserProfilePicUrl = getStringIfExists(nodeJson, "last_modified_by_user_profile_pic_url", lastModifiedByUserProfilePicUrl);
		lastModifiedByUserDisplayName = getStringIfExists(nodeJson, "last_modified_by_user_display_name", lastModifiedByUserDisplayName);
		lastModified = getStringIfExists(nodeJson, "last_modified", lastModified);
		createdByUserUuid = getStringIfExists(nodeJson, "created_by_user_uuid", createdByUserUuid);
        createdByUserProfileUrl = getStringIfExists(nodeJson, "created_by_user_profile_url", createdByUserProfileUrl);
        createdByUserProfilePicUrl = getStringIfExists(nodeJson, "created_by_user_profile_pic_url", createdByUserProfilePicUrl);
        createdByUserDisplayName = getStringIfExists(nodeJson, "created_by_user_display_name", createdByUserDisplayName);
        created = getStringIfExists(nodeJson, "created", created);
        
        isEnabled = getBooleanIfExists(nodeJson, "is_enabled", isEnabled);
        isFollowing = getBooleanIfExists(nodeJson, "is_following", isFollowing);
        isPublic = getBooleanIfExists(nodeJson, "is_public", isPublic);
        isHidden = getBooleanIfExists(nodeJson, "is_hidden", isHidden);
        canEdit = getBooleanIfExists(nodeJson, "can_edit", canEdit);
        canAdd = getBooleanIfExists(nodeJson, "can_add", canEdit);
        canLoad = getBooleanIfExists(nodeJson, "can_load", canLoad);
        canEnable = getBooleanIfExists(nodeJson, "can_enable", canEnable);
        
        // The larger of the server and local counts wins. With local 6 and server 4 the result is
        // 6; with server 9 it is 9.
        int tempViewCount = getIntIfExists(nodeJson, "view_count", viewCount);
    	viewCount = Math.max(tempViewCount, viewCount);
    	hasViewed = getBooleanIfExists(nodeJson, "has_viewed", hasViewed);
    	addMode = getStringIfExists(nodeJson, "add_mode", addMode);
    	followerCount = getIntIfExists(nodeJson, "follower_count", followerCount);
    	commentCount = getIntIfExists(nodeJson, "comment_count", commentCount);
    	likes = getIntIfExists(nodeJson, "like_count", likes);
        isLiked = getBooleanIfExists(nodeJson, "is_liked", isLiked);
    	
    	originalFilename = getStringIfExists(nodeJson, "original_filename", originalFilename);
    	fileSize = getIntIfExists(nodeJson, "filesize", fileSize);
    	length = getIntIfExists(nodeJson, "length", length);
    	keywords = getStringIfExists(nodeJson, "keywords", keywords);

    	contentUrl = getStringIfExists(nodeJson, "content_url", contentUrl);
    	// Relative server paths are made absolute, and an empty value stays empty.
    	if (!contentUrl.isEmpty()) contentUrl = PassportServer.addServerIfNeeded(contentUrl);
    	
    	imageUrl = getStringIfExists(nodeJson, "image_url", imageUrl);
    	if (!imageUrl.isEmpty()) imageUrl = PassportServer.addServerIfNeeded(imageUrl);
    	// Unlike the other fields this defaults to "", so any merge without "image_src_url" clears
    	// the local path and getAbsoluteImageUrl falls back to imageUrl.
    	imagePath = getStringIfExists(nodeJson, "image_src_url", "");
    	
    	// A present array replaces the whole child list, an empty array gives an empty list rather
    	// than null, and a missing key keeps the old list. Entries that are not objects, or have
    	// no scid, are skipped without notice.
    	JSONArray childrenJsonArray = nodeJson.optJSONArray("children");
    	if(childrenJsonArray != null){
	    	children = new ArrayList<String>();
	    	for(int k = 0; k < childrenJsonArray.length(); k++){
	    		try{
		    		JSONObject child = childrenJsonArray.getJSONObject(k);
		    		addChild(child);
	    		}catch(Exception e){}
	    	}
    	}

        // Each value in the "ancestors" object is added to the store as a node of its own; the key
        // names are not used.
        JSONObject ancestorsJson = nodeJson.optJSONObject("ancestors");
        if (ancestorsJson != null) {
            Iterator<String> names = ancestorsJson.keys();
            while(names.hasNext()) {
                NodeStore.getInstance().addNode(ancestorsJson.getJSONObject(names.next()));
            }
        }
	}

	/**
	 * Merges the full child into the store, then records only its scid here. A child without
	 * "scid" throws before either step.
	 */
	private void addChild(JSONObject child) throws JSONException {
        NodeStore.getInstance().addOrUpdateFromJson(child.getString("scid"), child);
		addChild(child.getString("scid"));		
	}

    /**
     * Creates the list on first use and ignores duplicates, so children keep the order in which
     * they were first added.
     */
    public void addChild(String childScid) {
        if(children == null){
            children = new ArrayList<String>();
        }
        if(!children.contains(childScid)){
            children.add(childScid);
        }
    }

    /**
     * Does nothing when the list was never created or the scid is not in it.
     */
    public void removeChild(String scid){
        if (children != null) {
            children.remove(scid);
        }
    }

    /**
     * Returns the live list, not a copy, and it may be null.
     */
    public ArrayList<String> getChildren(){
        return children;
    }

	public String getScid() {
		return scid;
	}

	public void setScid(String scid) {
		this.scid = scid;
	}

	public String getParentScid() {
		return parentScid;
	}

	public void setParentScid(String parentScid) {
		this.parentScid = parentScid;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public int getType() {
		return type;
	}
	
	public String getTypeName(){
		return typeName;
	}

	/**
	 * The only place type is set, which keeps type and typeName consistent.
	 */
	public void setType(String typeName) {
		this.typeName = typeName;
		this.type = getTypeFromName(typeName);
	}
	
	/**
	 * Matching is exact and case-sensitive, and both "LINK" and "HTML" map to LINK_TYPE. "photo",
	 * null or any other string gives UNKNOWN_TYPE.
	 */
	private int getTypeFromName(String typeName){
        if("FOLDER".equals(typeName))
            return FOLDER_TYPE;
        else if("POD".equals(typeName))
            return POD_TYPE;
        else if("PHOTO".equals(typeName))
            return PHOTO_TYPE;
        else if("VIDEO".equals(typeName))
            return VIDEO_TYPE;
        else if("AUDIO".equals(typeName))
            return AUDIO_TYPE;
        else if("FILE".equals(typeName))
            return FILE_TYPE;
        else if("PDF".equals(typeName))
            return PDF_TYPE;
        else if("FEED".equals(typeName))
            return FEED_TYPE;
        else if("LINK".equals(typeName) || "HTML".equals(typeName))
            return LINK_TYPE;
        else return UNKNOWN_TYPE;
	}

	public int getCategoryId() {
		return categoryId;		
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;		
	}

	public String getProfileUrl() {
		return profileUrl;
	}

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }
	
	public String getUserDisplayName() {
		return userDisplayName;
	}
	
	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}
	
	public String getUserProfileUrl() {
		return userProfileUrl;
	}

    public void setUserProfileUrl(String userProfileUrl) {
        this.userProfileUrl = userProfileUrl;
    }
	
	public String getUserUuid() {
		return userUuid;
	}

	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}

	public String getLastModifiedByUserUuid() {
		return lastModifiedByUserUuid;
	}

	public String getLastModifiedByUserProfileUrl() {
		return lastModifiedByUserProfileUrl;
	}

	public void setLastModifiedByUserProfileUrl(String lastModifiedByUserProfileUrl) {
		this.lastModifiedByUserProfileUrl = lastModifiedByUserProfileUrl;
	}

	public String getLastModifiedByUserProfilePicUrl() {
		return lastModifiedByUserProfilePicUrl;
	}

	public void setLastModifiedByUserProfilePicUrl(
			String lastModifiedByUserProfilePicUrl) {
		this.lastModifiedByUserProfilePicUrl = lastModifiedByUserProfilePicUrl;
	}

	public String getLastModifiedByUserDisplayName() {
		return lastModifiedByUserDisplayName;
	}

	public void setLastModifiedByUserDisplayName(String lastModifiedByUserDisplayName) {
		this.lastModifiedByUserDisplayName = lastModifiedByUserDisplayName;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	/**
	 * Also adds or removes the logged-in user's uuid in usersFollowing. followerCount is left
	 * alone; updateNodeFollowCount changes it.
	 */
	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
        if (isFollowing) {
            usersFollowing.add(PassportUser.getLoggedInUserUuid());
        } else {
            usersFollowing.remove(PassportUser.getLoggedInUserUuid());
        }
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanAdd() {
		return canAdd;
	}

	public void setCanAdd(boolean canAdd) {
		this.canAdd = canAdd;
	}
	
	public boolean isHasViewed() {
		return hasViewed;
	}

	public int getViewCount() {
		return viewCount;
	}

	public String getAddMode() {
		return addMode;
	}

	public void setAddMode(String addMode) {
		this.addMode = addMode;
	}

	public boolean isCanLoad() {
		return canLoad;
	}

	public void setCanLoad(boolean canLoad) {
		this.canLoad = canLoad;
	}

	public boolean isCanEnable() {
		return canEnable;
	}

	public void setCanEnable(boolean canEnable) {
		this.canEnable = canEnable;
	}

	public int getCommentCount() {
		return commentCount;
	}
	
	/**
	 * These change only the local count, and neither checks bounds.
	 */
	public void addComment(){
		commentCount++;
	}
	
	public void removeComment(){
		commentCount--;	
	}

	public int getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public boolean getIsLiked() {
		return isLiked;
	}

	public void setIsLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	
	/**
	 * Changes the local count and flag only, and returns the new count. With likes 4, like(true)
	 * gives 5 and isLiked true. Each call moves the count, even when isLiked already matches
	 * doLike.
	 */
	public int like(boolean doLike){
        if(doLike){
            likes++;
        }else{
            likes--;
        }
        isLiked = doLike;
		return likes;
	}
	
	public void setChildren(ArrayList<String> children){
		this.children = children;
	}
	
	/**
	 * Placeholder nodes are recognised only by this scid prefix.
	 */
	public boolean getIsPending(){
		return scid.startsWith("_pending_");
	}
	
	public String getAbsoluteContentUrl(){
		return contentUrl;
	}
	
	public String getAbsoluteImageUrl(){
		// A local file path takes priority over the remote URL, so imagePath "/a/b.jpg" gives
		// "file:/a/b.jpg".
		return imagePath.isEmpty() ? imageUrl : "file:" + imagePath;
	}
	
	public String getOriginalFilename(){
		return originalFilename;
	}
	
	public int getFileSize(){
		return fileSize;
	}
	
	public int getLength(){
		return length;
	}
	
	public String getKeywords(){
		return keywords;
	}
	
	public void setOriginalFilename(String filename){
		originalFilename = filename;
	}
	
	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	
	public String getPodScid(){
		return podScid;
	}
	
	/**
	 * Local counter only; it returns the new count, the same way like does.
	 */
	public int updateNodeFollowCount(final boolean doFollow){
		if(doFollow){
			followerCount++;
		}else{
			followerCount--;
		}
		return followerCount;
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections and hash maps still
	 * compare nodes by identity. It compares identity, text, URL and permission fields, but not
	 * counts, keywords, file data, creator fields or imagePath. A null argument throws
	 * NullPointerException.
	 */
	public boolean equals(Node node){
		if(!(scid.equals(node.scid) &&
				parentScid.equals(node.parentScid) &&
				podScid.equals(node.podScid) &&
				typeName.equals(node.typeName) &&
				title.equals(node.title) &&
				summary.equals(node.summary) &&
				artist.equals(node.artist) &&
				categoryId == node.categoryId &&
				profileUrl.equals(node.profileUrl) &&
				userDisplayName.equals(node.userDisplayName) &&
				userProfileUrl.equals(node.userProfileUrl) &&
				userUuid.equals(node.userUuid) &&
				lastModifiedByUserProfileUrl.equals(node.lastModifiedByUserProfileUrl) &&
				lastModifiedByUserProfilePicUrl.equals(node.lastModifiedByUserProfilePicUrl) &&
				lastModifiedByUserDisplayName.equals(node.lastModifiedByUserDisplayName) &&
				lastModified.equals(node.lastModified) &&
				contentUrl.equals(node.contentUrl) &&
				imageUrl.equals(node.imageUrl))){
			return false;
		}
		
		// Only six flags are compared; canAdd, canEnable and hasViewed do not take part.
		if(!(isEnabled == node.isEnabled() &&
				isFollowing == node.isFollowing() &&
				isPublic == node.isPublic() &&
				isHidden == node.isHidden() &&
				canEdit == node.isCanEdit() &&
				canLoad == node.isCanLoad())){
			return false;
		}
		return true;
	}


	public String getCreatedByUserDisplayName() {
		return createdByUserDisplayName;
	}


	public String getCreatedByUserProfileUrl() {
		return createdByUserProfileUrl;
	}


	public String getCreatedByUserProfilePicUrl() {
		return createdByUserProfilePicUrl;
	}


	public String getCreatedByUserUuid() {
		return createdByUserUuid;
	}


	public String getCreated() {
		return created;
	}

    public PageableList getUsersFollowing() { return usersFollowing; }

    /**
     * Leaves exactly one permission, for the owner's userUuid as it stands now.
     */
    public void clearPermissions() {
		this.permissions.clear();
		this.permissions.add(new Permission(userUuid));
	}

	public void addPermission(Permission p) { this.permissions.add(p); }
	public List<Permission> getPermissions() {
		return permissions;
	}

    /**
     * Immutable holder of the scids that were removed together.
     */
    public static class oeNodeDeleted {
        public final List<String> scids;
        public oeNodeDeleted(List<String> scids) {
            this.scids = scids;
        }
    }

    /**
     * Static caches filled lazily by getWorker, one per type value.
     */
    private static NodeWorker podWorker = null;
    private static NodeWorker folderWorker = null;
    private static NodeWorker photoWorker = null;
    private static NodeWorker videoWorker = null;
    private static NodeWorker audioWorker = null;
    private static NodeWorker pdfWorker = null;
    private static NodeWorker fileWorker = null;
    private static NodeWorker feedWorker = null;
    private static NodeWorker linkWorker = null;
    private static NodeWorker unknownWorker = null;

    /**
     * Picks the shared worker for this node's type. Each worker is created lazily on first use and
     * then shared by every node of that type, so workers must not hold per-node state.
     */
    private NodeWorker getWorker(){
        switch(type){
        case POD_TYPE:
        	if (podWorker == null) podWorker = new PodNodeWorker();
            return podWorker;
        case FOLDER_TYPE:
        	if (folderWorker == null) folderWorker = new FolderNodeWorker();
            return folderWorker;
        case PHOTO_TYPE:
        	if (photoWorker == null) photoWorker = new PhotoNodeWorker();
            return photoWorker;
        case VIDEO_TYPE:
        	if (videoWorker == null) videoWorker = new VideoNodeWorker();
            return videoWorker;
        case AUDIO_TYPE:
        	if (audioWorker == null) audioWorker = new AudioNodeWorker();
            return audioWorker;
        case PDF_TYPE:
        	if (pdfWorker == null) pdfWorker = new PdfNodeWorker();
            return pdfWorker;
        case FILE_TYPE:
        	if (fileWorker == null) fileWorker = new FileNodeWorker();
            return fileWorker;
        case FEED_TYPE:
        	if (feedWorker == null) feedWorker = new FeedNodeWorker();
            return feedWorker;
        case LINK_TYPE:
        	if (linkWorker == null) linkWorker = new LinkNodeWorker();
            return linkWorker;
        case UNKNOWN_TYPE:
        default:
        	if (unknownWorker == null) unknownWorker = new UnknownNodeWorker();
            return unknownWorker;
        }
    }

    /**
     * Merges the JSON first so that scid is known before the follower path
     * n/<scid>/_/followers?limit=10 is built. usersFollowing is final and is assigned only here. A
     * malformed ancestor entry makes the constructor throw.
     */
    public Node(JSONObject nodeJson) throws JSONException {
        _extractJson(nodeJson);

        Uri.Builder followersApi = new Uri.Builder();
        followersApi.appendEncodedPath("n")
                .appendEncodedPath(scid)
                .appendEncodedPath("_")
                .appendEncodedPath("followers")
                .appendQueryParameter("limit", Integer.toString(10));
        usersFollowing = new PageableList(followersApi.toString());
    }
    static boolean oneReg = false;

}
