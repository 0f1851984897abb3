/*
 * Shows one node, identified by its scid, in either a list or a grid fragment, which is chosen by
 * an intent extra that ActivityLauncher sets. Each onStart asks NodeStore for the node and
 * registers on the Volley event bus; onStop undoes both. When the node arrives, NodeStoreListener
 * stores it, logs a one-time view event and rebuilds the header buttons from the node's
 * permissions and counts. A bus event that lists this scid as deleted closes the activity.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;

public class FolderNodeActivity extends FragmentBasedIxdevioActivity implements PodHomeScreenNodeListFragment.FolderRefreshListener {

    final private int REQUEST_EDIT_POD = 1025;

    /**
     * Extra keys shared by ActivityLauncher.getIntent and onCreate.
     */
    private static final String SCID_EXTRA = "scid_extra";
    private static final String TITLE_EXTRA = "title_extra";
    private static final String VIEW_TYPE_EXTRA = "view_type_extra";

    /**
     * Holds either a PodHomeScreenNodeListFragment or a NodeGridFragment; every cast on it depends
     * on viewType.
     */
    PodHomeScreenFragment nodeFrag = null;

    private View headerMenu;
    private View addButton = null;
    private View commentButton = null;
    private View likeButton = null;
    private View shareButton = null;
    private View hiddenIcon = null;

    private String scid;
    private String title;
    private Node node = null;

    // 0 = list view, anything else = grid view
    private int viewType = 0;
    /**
     * Replaced on each onStart and dropped in onStop.
     */
    private NodeStoreListener listener = null;

    /**
     * Makes the "View Node" event fire once per activity instance, even though the node is
     * requested again on every onStart.
     */
    private boolean sentLog = false;

    /**
     * The way to open this activity: the launcher fills in the extras that onCreate reads.
     */
    public static ActivityLauncher getLauncher(String scid) {
        return new ActivityLauncher(scid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //check if we were passed a scid (we always should be)
        if (getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }

        scid = getIntent().getStringExtra(SCID_EXTRA);
        title = getIntent().getStringExtra(TITLE_EXTRA);
        setTitle(title);

        // The view count is bumped only on first creation, not when the activity is recreated.
        if (savedInstanceState == null) {
            Node.addToViewCount(scid);
        }

        setContentView(R.layout.fragment_container);

        viewType = getIntent().getIntExtra(VIEW_TYPE_EXTRA, 0);

        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // by the "customtag" tag. Otherwise a new one is added under that tag. The list fragment
        // is created with true and the grid fragment with false.
        if (viewType == 0) {
            if (savedInstanceState != null) {
                nodeFrag = (PodHomeScreenNodeListFragment) getSupportFragmentManager().findFragmentByTag("customtag");
            } else {
                nodeFrag = PodHomeScreenNodeListFragment.newInstance(getIntent().getExtras().getString(SCID_EXTRA), true);
                getSupportFragmentManager().beginTransaction().
                    add(R.id.fragment_container, nodeFrag, "customtag").commit();
            }
        } else {
            if (savedInstanceState != null) {
                nodeFrag = (NodeGridFragment) getSupportFragmentManager().findFragmentByTag("customtag");
            } else {
                nodeFrag = NodeGridFragment.newInstance(getIntent().getExtras().getString(SCID_EXTRA), false);
                getSupportFragmentManager().beginTransaction().
                    add(R.id.fragment_container, nodeFrag, "customtag").commit();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to whichever fragment type viewType says is showing.
        if (viewType == 0) {
            if (((PodHomeScreenNodeListFragment)nodeFrag).handleOnActivityResult(requestCode, resultCode, data)) {

            }
        } else if (((NodeGridFragment) nodeFrag).handleOnActivityResult(requestCode, resultCode, data)) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        listener = new NodeStoreListener();
        // The node is fetched on every start, so the header is rebuilt with current counts
        // whenever the screen returns.
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
        // Registration is paired with unregister in onStop, so bus events arrive only while the
        // activity is started.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        listener = null;
        VolleyBall.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted event) {
        // The event carries the scids of every deleted node; this screen closes when its own is
        // among them.
        if (event.scids.contains(scid)) {
            finish();
        }
    }

    /**
     * Needs node to be set, which is why it is called only from requestSuccess. All right-side
     * views are cleared first, so a repeated load rebuilds the header rather than adding
     * duplicates. Buttons are added in this order: edit or info, share, comment, like, hidden
     * marker, then add.
     */
    private void setupHeaderBar() {

        // Editable nodes get an edit button that opens EditNodeActivity; all other nodes get an
        // info button that opens NodeInfoActivity.
        if (node.isCanEdit()) {
            headerMenu = HeaderBarView.makeEditButton(this, R.string.edit);
        } else {
            headerMenu = HeaderBarView.makeInfoButton(this);
        }
        ViewTouchFader.fadeViewOnTouch(headerMenu, 0.5f);
        headerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("View Node Settings")
                    .setLocation("folder view headerbar")
                    .addNodeToProps(node)
                    .queue(FolderNodeActivity.this);
                if (node.isCanEdit()) {

                    EditNodeActivity.getLauncherForEdit(scid).launch(FolderNodeActivity.this);
                } else {
                    NodeInfoActivity.getLauncher().setPodScid(scid).launch(FolderNodeActivity.this.getActivity());
                }
            }
        });
        getHeaderBar().clearRightViews();
        getHeaderBar().addViewToRight(headerMenu);

        shareButton = HeaderBarView.makeShareButton(getActivity(), node.getScid());
        getHeaderBar().addViewToRight(shareButton);

        commentButton = HeaderBarView.makeCustomViewButton(this, R.layout.view_comment_button_hb_new, R.string.button_hint_post_comment, true);
        ViewTouchFader.fadeViewOnTouch(commentButton, 0.5f);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("Comment Clicked").setLocation("header").addNodeToProps(node).queue(v.getContext());
                CommentActivity.getLauncher(node.getScid()).launch(FolderNodeActivity.this);
            }
        });
        TextView commentCount = ((TextView)commentButton.findViewById(R.id.comment_count_text));
        // Shows the comment count from the most recently loaded node.
        commentCount.setText(Integer.toString(node.getCommentCount()));
        getHeaderBar().addViewToRight(commentButton);

        likeButton = HeaderBarView.makeCustomLikeButton(this, R.layout.view_like_button_hb_new, R.string.button_hint_like, true, node);
        getHeaderBar().addViewToRight(likeButton);

        // Converts 8dp to pixels; at a density of 2.0 this gives 16px on each side.
        int pxPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        hiddenIcon = HeaderBarView.makeImageButton(this, R.drawable.header_hidden);
        hiddenIcon.setPadding(pxPadding, 0, pxPadding, 0);
        // The hidden marker is shown only for disabled nodes.
        if (node.isEnabled()) {
            hiddenIcon.setVisibility(View.GONE);
        } else {
            hiddenIcon.setVisibility(View.VISIBLE);
        }
        getHeaderBar().addViewToRight(hiddenIcon);

        // The add button exists only when the node allows additions, and it refuses to act without
        // a network connection.
        if (node.isCanAdd()) {
            addButton = HeaderBarView.makeAddButton(getActivity(), R.string.add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!PassportServer.isNetworkAvailable()) {
                        Toast.makeText(getActivity(), "No network connection, please try again later.", Toast.LENGTH_SHORT).show();
                    } else {
                        MyMixPanel.newEvent("Add Node Clicked").setLocation("header").addNodeToProps(node).queue(v.getContext());
                        ChooseNodeTypeDialogSupportFragment frag = ChooseNodeTypeDialogSupportFragment.newInstance(nodeFrag);
                        frag.show(getSupportFragmentManager(), "choose type");
                        // Forces the dialog fragment to be created now so that getDialog returns
                        // its dialog. Clearing the two flags lets the dialog's window take focus
                        // and use the soft keyboard.
                        getSupportFragmentManager().executePendingTransactions();
                        Dialog dlg = frag.getDialog();
                        dlg.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    }
                }
            });

            getHeaderBar().addViewToRight(addButton);
        }
    }

    @Override
    public void rOnFolderRefresh(Node folder) {

    }

    private class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node item) {

            node = item;
            // Logs the view once, then rebuilds the header on every successful load.
            if (!sentLog) {
                sentLog = true;
                MyMixPanel.newEvent("View Node").setLocation("Folder Node").addNodeToProps(node).queue(FolderNodeActivity.this);
            }
            setupHeaderBar();
        }

        @Override
        public void requestFailed(int errorCode) {
        }
    }


    /**
     * Fluent builder for the start intent; title defaults to "" and viewType to 0, which means
     * list view.
     */
    public static class ActivityLauncher {

        private final String scid;
        private String title = "";
        private int viewType = 0;

        public ActivityLauncher(String scid) {
            this.scid = scid;
        }

        public ActivityLauncher setTitle(String title) {
            this.title = title;
            return this;
        }

        public ActivityLauncher setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public Intent getIntent() {
            // Built with the application context; launch starts it from the given activity.
            Intent intent = new Intent(BaseApplication.getContext(), FolderNodeActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(VIEW_TYPE_EXTRA, viewType);
            return intent;
        }

        public void launch(Activity launchingActivity) {
            launchingActivity.startActivity(getIntent());
        }
    }
}
