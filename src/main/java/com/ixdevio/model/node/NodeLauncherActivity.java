/*
 * Opens a node's real screen, going through a progress-bar screen only when the store does not
 * already hold that node complete. ActivityLauncher collects scids and a start index. Its launch()
 * either opens the target screen at once from a cached complete node or starts this activity with
 * those values as extras. This activity then requests the node at nodeIndex from NodeStore in
 * onStart. On success it waits 250 ms on a worker thread, opens the target screen through a
 * Handler and finishes itself without a transition animation; on failure it shows an error dialog.
 */
package com.ixdevio.model.node;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.FolderNodeActivity;
import com.ixdevio.ixdevio.lib.FullScreenNodeViewPagerActivity;
import com.ixdevio.ixdevio.lib.PodHomeScreenActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.RssFeedNodeActivity;
import com.ixdevio.stuff_from_passport_lib.model.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NodeLauncherActivity extends ActivityBasedIxdevioActivity {
    static final String SCID_EXTRA = "scid_extra";
    private static final String ARRAY_EXTRA = "com.ixdevio.arrayExtra";
    /**
     * Set while a store request is pending; cleared on success, on failure and in onStop.
     */
    private NodeStoreListener listener = null;
    private static final String IMAGE_INDEX_EXTRA = "image_index";
    /**
     * Index into scids of the node to open; it is read from saved state first, so a recreated
     * activity keeps its position.
     */
    protected int nodeIndex;
    private ArrayList<String> scids;
    private boolean canEdit;

    public static ActivityLauncher getLauncher() {
        return new ActivityLauncher();
    }

    /**
     * Folders, pods and feeds open a screen for that single node. Any other type opens the pager
     * over the whole scid list at nodeIndex.
     */
    private static void launchRealActivity(Activity activity, Node node, List<String> scids, int nodeIndex) {
        switch (node.getType()) {
            case Node.FOLDER_TYPE:
                FolderNodeActivity.getLauncher(node.getScid())
                        .setTitle(node.getTitle())
                        .launch(activity);
                break;
            case Node.POD_TYPE:
                PodHomeScreenActivity.getLauncher(node.getScid())
                        .setTitle(node.getTitle())
                        .launch(activity);
                break;
            case Node.FEED_TYPE:
                RssFeedNodeActivity.getLauncher(node.getScid())
                        .setTitle(node.getTitle())
                        .launch(activity);
                break;
            default:
                FullScreenNodeViewPagerActivity.ActivityLauncher launcher;
                launcher = FullScreenNodeViewPagerActivity.getLauncher();
                for (int i=0; i<scids.size(); i++) {
                    String scid = scids.get(i);
                    launcher.addScid(scid);
                }
                launcher.setStartingIndex(nodeIndex);
                launcher.launch(activity);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_progress_bar);
        // we need enough info from the intent to create the real activity
        if (getIntent().getExtras() == null) {
            // Without extras there is no scid list to load.
            throw new IllegalArgumentException();
        }

        if (savedInstanceState != null) {
            nodeIndex = savedInstanceState.getInt(IMAGE_INDEX_EXTRA);
        }
        else {
            nodeIndex = getIntent().getIntExtra(IMAGE_INDEX_EXTRA, 0);
        }

        // A missing array extra makes this throw NullPointerException; copying into an ArrayList
        // gives a mutable list.
        scids = new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra(ARRAY_EXTRA)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the scid list is read again from the intent.
        outState.putInt(IMAGE_INDEX_EXTRA, nodeIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Throws IndexOutOfBoundsException if nodeIndex is outside the list; an empty scid sends
        // no request, and the progress screen stays up.
        String scid = scids.get(nodeIndex);
        if (!scid.isEmpty()) {
            listener = new NodeStoreListener();
            // Depth 0, whose getter treats any stored item as complete.
            NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        listener = null;
    }

    class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(final Node item) {
            NodeLauncherActivity.this.listener = null;

            // Bound to the looper of the thread running requestSuccess; the worker thread posts to
            // it after the delay.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    NodeLauncherActivity.this.listener = null;
                    // The whole list is passed so that the pager type can page across sibling
                    // nodes.
                    launchRealActivity(NodeLauncherActivity.this, item, scids, nodeIndex);
                    finish();
                    // Zero animations make the close of this intermediate screen invisible.
                    overridePendingTransition(0, 0);
                }
            };

            // execute after a 0.25 sec delay
            final Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                }
            };

            // The sleep runs on its own thread, so the thread that delivered the result is not
            // blocked.
            Thread mythread = new Thread(runnable);
            mythread.start();
        }

        @Override
        public void requestFailed(int errorCode) {
            // Clears the pending request before the error dialog is shown.
            NodeLauncherActivity.this.listener = null;
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
            frag.setDismissesCaller(true);
            frag.show(NodeLauncherActivity.this.getFragmentManager(),"error");
        }
    };

    /**
     * Fluent builder for the scid list and start index; startIndex defaults to 0.
     */
    public static class ActivityLauncher {
        List<String> scids = new ArrayList<String>();
        private int startIndex = 0;

        public ActivityLauncher addScid(String scid) {
            scids.add(scid);
            return this;
        }

        public ActivityLauncher setStartingIndex(int index) {
            this.startIndex = index;
            return this;
        }

        /**
         * Uses the application context, and passes the list as a String array extra together with
         * the start index.
         */
        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), NodeLauncherActivity.class);
            String[] scidsArray = new String[scids.size()];
            scidsArray = scids.toArray(scidsArray);
            intent.putExtra(ARRAY_EXTRA, scidsArray);
            intent.putExtra(IMAGE_INDEX_EXTRA, startIndex);
            return intent;
        }

        /**
         * Skips this activity when the store already holds a complete node at startIndex; for
         * example, a cached folder opens FolderNodeActivity directly. Otherwise this activity
         * starts, shows a spinner and loads the node. An empty list or an out-of-range startIndex
         * throws IndexOutOfBoundsException.
         */
        public void launch(Activity launchingActivity) {
            Node shortcutNode = NodeStore.getInstance().getNode(scids.get(startIndex));
            if (shortcutNode != null && shortcutNode.isComplete()) {
                NodeLauncherActivity.launchRealActivity(launchingActivity, shortcutNode, scids, startIndex);
            }
            else {
                launchingActivity.startActivity(getIntent());
            }
        }
    }
}
