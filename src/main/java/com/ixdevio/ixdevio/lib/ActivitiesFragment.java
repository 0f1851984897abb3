/*
 * Shows an activity feed of News items for one uuid and parse type. The feed is backed by a list
 * taken from ActivityItemListsStore, and that same reference is handed to the feed adapter and to
 * the paging ActivityAdapter. refreshList replaces the whole list with a first page of up to ten
 * items. getLatestNews asks for items newer than the first item's paging id and puts them at the
 * front; it runs in onStart and whenever the upload-finished broadcast arrives through
 * getBmReceiver. Item-view callbacks open profiles, node launchers, comments, editing and sharing,
 * or show a delete confirmation that reloads the feed once accepted.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.activity_feed.ActivityItem_NodeView;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.adapters.ActivityFeedItemAdapter;
import com.ixdevio.adapters.EnhancedFeedDataMapper;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.getters.ActivityRequest;
import com.ixdevio.model.ActivityItemListsStore;
import com.ixdevio.model.ImagePathStore;
import com.ixdevio.model.UserInfo;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.BanneredListView;
import com.ixdevio.views.CheckableRelativeView;

import java.util.List;

public class ActivitiesFragment extends PodHomeScreenFragment implements DeleteConfirmationDialogSupportFragment.DeleteConfirmationDialogFragmentListener,  ActivityItem_NodeView.ActivityItemNodeViewController, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code that onActivityResult matches, so a caller launching the posting screen must
     * use it for the upload toast to appear.
     */
    public static int POST_TO_FEED_REQUEST_ID = 55;
    private static String LIST_KEY_EXTRA = "01";
    private ListView list;
    private ActivityFeedItemAdapter adapter;
    private ActivityAdapter aAdapter;
    /**
     * Default that holds only until onCreate replaces it with the value from the arguments.
     */
    private ActivityAdapter.ParsingFor parseType = ActivityAdapter.ParsingFor.App;
    /**
     * Key for both the store list and the API URI; it is null until onCreate reads it from the
     * arguments.
     */
    private String uuid = null;
    /**
     * Fetched once in onCreate and never reassigned; every refresh clears or inserts into this
     * same list in place, so the adapters built around it see the changes.
     */
    private List<News> newsItems;
    private SwipeRefreshLayout listFreshener = null;
    /**
     * Kept between rOnNodeDelete and DeleteConfirmed only for the analytics event; the node that
     * is actually deleted is identified by the dialog's tag.
     */
    private Node nodeToDelete = null;

    /**
     * Acts only on the upload-finished action, by fetching newer items; this class never registers
     * it, so the host has to register it through getBmReceiver.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UploadService.BM_UPLOAD_FINISHED.equals(action)) {
                getLatestNews();
            }
        }
    };

    /**
     * Makes comingOnScreen restart paging on its first call only.
     */
    private boolean haveBeenOnScreen = false;

    /**
     * Arguments go into the Bundle so they survive fragment re-creation; onCreate reads them back
     * under the same two keys.
     */
    public static ActivitiesFragment newInstance(String uuid, ActivityAdapter.ParsingFor parseType) {
        ActivitiesFragment f = new ActivitiesFragment();
        Bundle b = new Bundle();
        b.putString("uuid", uuid);
        b.putSerializable("parse_type", parseType);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        parseType = (ActivityAdapter.ParsingFor) getArguments().getSerializable("parse_type");
        uuid = getArguments().getString("uuid");

        // Has to run before onCreateView, which builds the mapper and both adapters around this
        // list.
        newsItems = ActivityItemListsStore.getInstance().getActivityListAtKey(uuid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.activity_activity_feed, container, false);
        EnhancedFeedDataMapper mapper = new EnhancedFeedDataMapper(getActivity(), newsItems);
        adapter = new ActivityFeedItemAdapter(mapper, newsItems);
        adapter.setController(this);

        // The paging adapter wraps the feed adapter and uses the same API URI as the refresh and
        // newer-item requests.
        aAdapter = new ActivityAdapter(getActivity(), adapter, newsItems, ActivityRequest.getApiUri(parseType, uuid, true));
        // Appending stays off until comingOnScreen or a full first page in refreshList turns it
        // back on.
        aAdapter.stopAppending();

        listFreshener = (SwipeRefreshLayout) v.findViewById(R.id.nll_swiper);
        listFreshener.setColorSchemeResources(R.color.light_gray);
        listFreshener.setOnRefreshListener(this);

        list = (ListView) v.findViewById(R.id.feed_list);
        // Only when hosted by PodHomeScreenActivity does the fragment request the first page
        // itself; in other hosts the list starts with whatever the store already held.
        if(getActivity() instanceof PodHomeScreenActivity){
            refreshList();
            setupListView(list);
        }
        list.setAdapter(aAdapter);

        // The cast assumes that feed_list in this layout is a BanneredListView when the fragment
        // sits in this host.
        if(getActivity() instanceof PodHomeScreenActivity) {
            ((BanneredListView) list).setToGray();
        }

        return v;
    }

    @Override
    public void onRefresh() {
        // The host is told right after the request is queued, not when the response arrives.
        refreshList();
        if(getActivity() instanceof RefreshListener) {
            ((RefreshListener) getActivity()).fragmentRefreshed(this);
        }
    }

    public BroadcastReceiver getBmReceiver(){
        return mMessageReceiver;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result carrying a type extra counts as a post; the staged image paths
        // in ImagePathStore are then released.
        if(requestCode == POST_TO_FEED_REQUEST_ID && resultCode == Activity.RESULT_OK && data.getStringExtra("type") != null){
            Toast.makeText(getActivity(), R.string.photo_upload_toast, Toast.LENGTH_SHORT).show();

            ImagePathStore.freeInstance();
        }
    }

    /**
     * The first call lets the paging adapter start loading older items; later calls do nothing.
     */
    @Override
    public void comingOnScreen() {
        if(!haveBeenOnScreen) {
            aAdapter.restartAppending();
            haveBeenOnScreen = true;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        getLatestNews();
    }

    private void getLatestNews(){
        // An empty list gives no paging id to anchor on, so no request is made; refreshList is
        // what fills an empty feed.
        if (newsItems.size() > 0) {
            // Index 0 holds the newest item, so its paging id marks where newer items begin.
            int offset = newsItems.get(0).getPagingId();
            final ActivityRequest.RequestBuilder builder = ActivityRequest.getBuilder(ActivityRequest.getApiUri(parseType, uuid, true), new Response.Listener<News[]>() {
                public void onResponse(News[] wrkNewsItems) {
                    // Walking backwards while inserting at index 0 keeps the response order: a
                    // response of A, B, C gives A, B, C followed by the old items, and null
                    // entries are skipped.
                    for (int i = wrkNewsItems.length - 1; i >= 0; i--) {
                        if (wrkNewsItems[i] != null) {
                            newsItems.add(0, wrkNewsItems[i]);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            builder.setOffset(offset).setDirection(ActivityRequest.DIRECTION_NEWER);

            // Sent through the shared Volley queue, which delivers the callback on the main
            // thread, where the list is changed.
            VolleyBall.getInstance().getQueue().add(builder.Build());
        }
    }

    private void setAllTracksPlayState(String playingTrackUuid) {
        ListView lv = (ListView) getActivity().findViewById(android.R.id.list);
        for(int i = 0; i < lv.getChildCount(); ++i){
            View view = lv.getChildAt(i);
            if(view != null) {
                LinearLayout ll = (LinearLayout) view.findViewById(R.id.track_list);
                if (ll != null) {
                    for (int j = 0; j < ll.getChildCount(); ++j) {
                        View trackView = ll.getChildAt(j);
                        if (trackView != null) {
                            CheckableRelativeView checkable = (CheckableRelativeView) trackView;
                            String viewsTrack = (String) trackView.getTag(R.id.track_uuid_tag);
                            checkable.setChecked(playingTrackUuid.equals(viewsTrack));
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the feed with a first page of at most ten items from the same URI that paging uses.
     */
    private void refreshList() {
        final ActivityRequest.RequestBuilder builder = ActivityRequest.getBuilder(ActivityRequest.getApiUri(parseType, uuid, true), new Response.Listener<News[]>() {
            public void onResponse(News[] wrkNewsItems) {
                // The list is cleared only when the response arrives, so the old items stay
                // visible while the request is in flight.
                newsItems.clear();
                for (int i = wrkNewsItems.length - 1; i >= 0; i--) {
                    if (wrkNewsItems[i] != null) {
                        newsItems.add(0, wrkNewsItems[i]);
                    }
                }
                // Only a full page of ten turns appending back on; with seven items, for example,
                // appending keeps whatever state it already had.
                if (wrkNewsItems.length == 10)
                    aAdapter.restartAppending();

                adapter.setGotFirstPage();

                aAdapter.notifyDataSetChanged();
                // Stops the swipe spinner; the error listener below stops it on a failure.
                listFreshener.setRefreshing(false);
            }
        }).setLimit(10).setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request the list is left untouched and only the spinner stops.
                listFreshener.setRefreshing(false);
            }
        });

        VolleyBall.getInstance().getQueue().add(builder.Build());
    }

    @Override
    public void rOnUserClick(UserInfo user) {
        // The target class is resolved against the application context and the intent carries
        // FLAG_ACTIVITY_NEW_TASK; the user is identified by the uuid extra.
        Intent launch = new Intent("android.intent.action.MAIN");
        launch.setClass(PassportApplication.getContext(), UserProfileActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("uuid", user.getUserUUID());
        startActivity(launch);
    }

    @Override
    public void rOnUserFollow(UserInfo user, boolean follow) {
        FollowUtils.followUser(user.getUserUUID(), follow);
    }

    @Override
    public void rOnPodNodeClick(Node node) {
        // Pod and folder clicks both open the launcher on a single node at index 0.
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        launcher.addScid(node.getScid());
        launcher.setStartingIndex(0);
        launcher.launch(getActivity());
    }

    @Override
    public void rOnPodNodeFollow(Node node, boolean follow) {
        FollowUtils.followPod(node, follow);
    }

    @Override
    public void rOnFolderNodeClick(Node node) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        launcher.addScid(node.getScid());
        launcher.setStartingIndex(0);
        launcher.launch(getActivity());
    }

    @Override
    public void rOnLeafNodeClick(Node[] nodes, int index) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        // All scids are added in array order, and index picks the one shown first: with three
        // nodes and an index of 2, the third node opens first.
        for(int i = 0; i < nodes.length; ++i){
            String scid = nodes[i].getScid();
            launcher.addScid(scid);
        }
        launcher.setStartingIndex(index);
        launcher.launch(getActivity());
    }

    @Override
    public void rOnLeafNodeClick(List<String> scids) {
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        // A list of scids always opens at its first entry.
        for(int i = 0; i < scids.size(); ++i){
            String scid = scids.get(i);
            launcher.addScid(scid);
        }
        launcher.setStartingIndex(0);
        launcher.launch(getActivity());
    }

    @Override
    public void rOnNodeComment(Node node) {
        // The analytics event is queued before the comment screen opens for the node's scid.
        MyMixPanel.newEvent("Comment Clicked").setLocation("Activity Feed").addNodeToProps(node).queue(getActivity());
        CommentActivity.getLauncher(node.getScid()).launch(getActivity());
    }

    @Override
    public void rOnNodeEdit(Node node) {
        MyMixPanel.newEvent("View Node Settings").setLocation("Activity Feed").addNodeToProps(node).queue(getActivity());
        EditNodeActivity.getLauncherForEdit(node.getScid()).launch(getActivity());
    }

    @Override
    public void rOnNodeDelete(Node node) {
        nodeToDelete = node;
        int messageRsc;
        // Folders get their own prompt; every other node type shares the generic item prompt.
        switch (node.getType()) {
            case Node.FOLDER_TYPE:
                messageRsc = R.string.delete_folder_prompt;
                break;
            default:
                messageRsc = R.string.delete_item_prompt;
                break;
        }
        DeleteConfirmationDialogSupportFragment frag = DeleteConfirmationDialogSupportFragment.newInstance(messageRsc, this);
        // The scid is used as the dialog's tag, and DeleteConfirmed reads it back to know what to
        // delete.
        frag.show(getActivity().getSupportFragmentManager(), node.getScid());
    }

    @Override
    public void rOnNodeShare(Node node) {
        new NodeSharer(node.getScid(), getActivity());
    }

    /**
     * Logs the event against nodeToDelete, deletes by the scid taken from the dialog tag, then
     * reloads the first page from the server.
     */
    public void DeleteConfirmed(android.support.v4.app.DialogFragment dialog) {
        MyMixPanel.newEvent("Delete Node").setLocation("Activity Feed").addNodeToProps(nodeToDelete).queue(dialog.getActivity());
        String nodeScid = dialog.getTag();
        Node.delete(nodeScid);
        refreshList();
    }

    /**
     * Cancelling leaves nodeToDelete set; the next delete request overwrites it.
     */
    @Override
    public void DeleteCanceled(android.support.v4.app.DialogFragment dialog) {

    }
}
