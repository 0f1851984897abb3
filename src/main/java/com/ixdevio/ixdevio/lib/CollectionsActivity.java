/*
 * Shows the home screen of collections. onCreate displays a small progress layout, and setupView
 * installs the real layout only when a collection_updated broadcast arrives for the token
 * requested in onResume. Click callbacks from the collections, category and grid views open other
 * activities. Posting takes one of two paths, node or media, and both end at the destination
 * picker under MOVE_REQUEST_CODE. onActivityResult then either uploads the pending media nuggets
 * or creates a node from the pending node map, and both fields are saved and restored with the
 * instance state so they survive recreation during that round trip.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.Category;
import com.ixdevio.model.IxdevioCategoryCollection;
import com.ixdevio.model.IxdevioCollection;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.CategoryView;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.PodGridItemView;
import com.ixdevio.views.IxdevioCollectionView;
import com.ixdevio.views.IxdevioCollectionsView;

import im.delight.apprater.AppRater;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CollectionsActivity extends ActivityBasedIxdevioActivity
		implements IxdevioCollectionsView.IxdevioCollectionsViewController, IxdevioCollectionView.IxdevioCollectionViewController,
		PodGridItemView.PodGridItemViewController,
		CategoryView.CategoryViewController,
		ChooseNodeTypeDialogFragment.NodeTypePickerListener, ChooseMediaDialogListener {

	/**
	 * Tooltip shown over the add-pod control, held so it can be removed on pause or when a node is
	 * opened.
	 */
	private ToolTipView hintView = null;
	private IxdevioCollectionsView collectionsView = null;
	/**
	 * Set from the persisted view counter in onCreate or onRestart, and cleared by the next
	 * setupView call whether or not a hint view exists.
	 */
	private boolean showHint = false;
    /**
     * Supplied by rOnMediaGetterCreated; onClick and the media branch of onActivityResult both use
     * it.
     */
    private MediaGetter mediaGetter = null;

    /**
     * Media picked by the user and waiting for a destination; when non-empty it takes priority
     * over nodeMap in onActivityResult.
     */
    private List<MediaNugget> nuggets = null;

    /**
     * onActivityResult sends results for both of these request codes to mediaGetter.handleResults.
     */
    public static int CAPTURE_MEDIA_REQUEST_ID = 5;
    public static int CHOOSE_MEDIA_REQUEST_ID = 6;

	/**
	 * Request code for the destination picker, whose result carries the chosen destination_scid.
	 */
	private static final int MOVE_REQUEST_CODE = 5000;

	/**
	 * Bundle keys that let the pending node map and media nuggets survive recreation while the
	 * destination picker is open.
	 */
	private final String NODE_MAP_EXTRA = "folder_extra";
    private final String MEDIA_NUGGETS_EXTRA = "media_nuggets_extra";

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// Restores the pending post state, so a picker result that arrives after recreation still
		// finds its payload; either field is null if nothing was pending.
		this.nodeMap = (Map<String, String>) savedInstanceState.getSerializable(NODE_MAP_EXTRA);
        this.nuggets = (List<MediaNugget >) savedInstanceState.getSerializable(MEDIA_NUGGETS_EXTRA);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// putSerializable needs a Serializable, so the map and list are cast; a null field is
		// stored as null and comes back as null.
		outState.putSerializable(NODE_MAP_EXTRA, (Serializable) this.nodeMap);
        outState.putSerializable(MEDIA_NUGGETS_EXTRA, (Serializable) this.nuggets);
	}

    /**
     * Built once in onCreate, then added to the header bar again when setupView installs the
     * collections layout.
     */
    private View postButton;

	public static ActivityLauncher getLauncher() {

		return new ActivityLauncher();
	}

	public static class ActivityLauncher {

		/**
		 * Uses the application context and adds no extras, so any activity can launch this screen.
		 */
		public Intent getIntent() {

			return new Intent(BaseApplication.getContext(), CollectionsActivity.class);
		}

		public void launch(Activity launchingActivity) {

			launchingActivity.startActivity(getIntent());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The progress layout stays up until collections arrive; setupView later adds the left
		// menu button and postButton again after its own setContentView.
		super.onCreate(savedInstanceState);
        setTitle("Pods");
        setContentView(R.layout.small_progress_bar);

        getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));
        getHeaderBar().addViewToRight(HeaderBarView.makeImageButton(getActivity(), R.drawable.btn_post_hb));

        postButton = HeaderBarView.makePostButton(this, PassportUser.getLoggedInUserUuid(), 55);
        // Opens the node-type chooser; executePendingTransactions commits the dialog transaction
        // at once rather than on a later frame.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyMixPanel.newEvent("Add Node Clicked").setLocation("Collections screen").queue(view.getContext());

                DialogFragment frag = ChooseNodeTypeDialogFragment.newInstance();
                frag.show(getActivity().getFragmentManager(), "choose type");
                getActivity().getFragmentManager().executePendingTransactions();
            }
        });

        // Show the "add pod" hint once the user has opened this screen a couple of times
        if(savedInstanceState == null) {
            // The counter is bumped only on a fresh creation, not on recreation from saved state.
            // With counts 1, 2, 3 the hint becomes eligible from 2 onward, until the seen flag is
            // set.
            PersistedData pd = PersistedData.makePersistedData();
            pd.incrementCollectionViewCount().commit();
            if (pd.getCollectionViewCount() >= 2 && pd.getHintHasSeenAddPod() == false)
                showHint = true;
        }

        userListener = new UserStoreListener();
        // Fetches the logged-in user asynchronously; addPodClicked does nothing until the listener
        // has stored the result.
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);

        showAppRater(this);
	}

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning to a stopped instance also counts as a view, but here the hint is armed only
        // at a count of exactly 2.
        PersistedData pd = PersistedData.makePersistedData();
        pd.incrementCollectionViewCount().commit();
        if(pd.getCollectionViewCount() == 2 && pd.getHintHasSeenAddPod() == false)
            showHint = true;
    }

    public static void showAppRater(final Context context) {
        // Configures the rating prompt to wait at least 5 days and 10 launches, with all five
        // texts taken from string resources.
        AppRater appRater = new AppRater(context);
        appRater.setDaysBeforePrompt(5);
        appRater.setLaunchesBeforePrompt(10);
        appRater.setPhrases(context.getResources().getString(R.string.rate_this_app),
                context.getResources().getString(R.string.rate_prompt),
                context.getResources().getString(R.string.rate_now),
                context.getResources().getString(R.string.rate_later),
                context.getResources().getString(R.string.rate_never));
        appRater.setTargetUri("https://play.google.com/store/apps/details?id=com.ixdevio.ixdevio_production");
        appRater.show();
    }

	/**
	 * False until the first setupView installs the real layout; later calls only refresh the
	 * existing views.
	 */
	private boolean viewSet = false;

	 /**
	  * Runs on each collection_updated broadcast. The first call swaps the progress layout for the
	  * collections layout and registers this activity for all four view callbacks. Every call then
	  * pushes the store's current collections.
	  */
	 private void setupView() {
		 
		 if(viewSet == false) {
			 setContentView(R.layout.activity_collections);
             getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));
             getHeaderBar().addViewToRight(postButton);

             collectionsView = (IxdevioCollectionsView) findViewById(R.id.cv_root);
             collectionsView.setController(this);
             collectionsView.setCollectionController(this);
             collectionsView.setGridViewController(this);
		 	collectionsView.setCategoryViewController(this);
		 }
		 else collectionsView.viewRefreshed();

         // Reads from the same "putithere" token that onResume requests and refreshView refreshes.
         List<IxdevioCollection<?>> collections = IxdevioCollectionsStore.getInstance().getWithToken("putithere");
         collectionsView.setCollections(collections);

		if(showHint) {
			final View hintedView = collectionsView.getAddPodHintView();

			if(hintedView != null) {
			// The tooltip needs the target's final position, so this waits for the first layout
			// pass, unregisters itself so it fires once, and posts the display to run after that
			// layout completes.
			hintedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					hintedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					hintedView.post(new Runnable() {
						@Override
						public void run() {
							ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipframelayout);
							hintView = mToolTipFrameLayout.showToolTipForView(new ToolTip()
											.withText("Create and publish your\nfirst pod, then make\nmore any time.")
											.withColor(getResources().getColor(R.color.ixdevio_red)),
									collectionsView.getAddPodHintView());
							// The hint is marked as seen only after it is actually shown, so the
							// gate stays open if the target never lays out.
							PersistedData.makePersistedData().putHintHasSeenAddPod(true).commit();
						}
					});
				}
			});
	 		}
			showHint = false;
		}
        viewSet = true;
	 }

	 @Override
	 protected void onResume() {

	 super.onResume();

		 // The receiver is registered before the request so the broadcast that answers it is not
		 // missed; onPause unregisters it, and each resume requests the collection again.
		 IntentFilter bmActions = new IntentFilter();
		 bmActions.addAction("com.ixdevio.collection_updated");

		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, bmActions);
		 IxdevioCollectionsStore.getInstance().requestCollection("putithere");
	 }

	 @Override
	 protected void onPause() {

		 super.onPause();
		 // Removes the tooltip so it does not stay attached across a pause.
		 if(hintView != null) {
			 hintView.remove();
			 hintView = null;
		 }
		 LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		 
	 }

	private User loggedInUser = null;
	
	/**
	 * Clearing userListener on either outcome drops the activity's reference once the request
	 * ends; on failure loggedInUser stays null and add-pod clicks are ignored.
	 */
	class UserStoreListener implements Store.StoreListener<User> {

		@Override
		public void requestSuccess(User item) {

			loggedInUser = item;
			userListener = null;
		}

		@Override
		public void requestFailed(int errorCode) {

			userListener = null;
		}
	}
	
	private UserStoreListener userListener = null;

	 private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
		}
	};
	 
	 private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.ixdevio.collection_updated".equals(action)) {

				// An error state of 0 means the collection request succeeded
				int error = intent.getIntExtra("com.ixdevio.pod_request_error_state", -1);
				// A missing extra defaults to -1, so it counts as an error and shows the dialog;
				// setupView still runs with whatever the store holds.
				if(error != 0) {

					DialogFragment newFragment = new NetworkErrorDialogFragment();
					newFragment.show(getFragmentManager(), "networkError");
				}

				setupView();

			} else if ("upload-complete-event".equals(action)) {

				String message = intent.getStringExtra("message");

				if (message != null) {

					if (message.equals("upload complete")) {
					}
				}
			}
		}
	};

	@Override
	public void refreshView() {

		// The result arrives later through the collection_updated broadcast and setupView, not
		// through this method.
		IxdevioCollectionsStore.getInstance().refreshCollection("putithere");
	}

	@Override
	public void titleClicked(IxdevioCollection<?> collection) {

		// Category collections open the category browser. Any other collection opens its pod list,
		// flagged as the user's own when its sub type is 0.
		if(collection instanceof IxdevioCategoryCollection) {

			CategoriesActivity.getLauncher().launch(this);
		} else {
			PodListActivityCollections.getLauncher(collection.getApiBase()).setTitle(collection.getName()).setIsMineType(collection.getSubType() == 0).launch(this);
		}
	}

	@Override
	public void iconClicked(Category cat) {

		PodListActivityCollections.getLauncher(cat.getApiBase()).setTitle(cat.getName()).launch(this);
	}

	@Override
	public void titleClicked(Category cat) {

		// The title and the icon of a category lead to the same pod list.
		iconClicked(cat);
	}

	@Override
	public void iconClicked(Node node) {

		if(hintView != null) {
			hintView.remove();
			hintView = null;
		}
		// Launches the node viewer with this node's scid as its single entry, starting at index 0.
		NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
		launcher.addScid(node.getScid());
		launcher.setStartingIndex(0);
		launcher.launch(this);
	}

	@Override
	public void podTitleClicked(Node node) {

		if(hintView != null) {
			hintView.remove();
			hintView = null;
		}
		iconClicked(node);
	}

	@Override
	public void authorNameClicked(Node node) {
		
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("uuid", node.getUserUuid());
		startActivity(intent);
	}
	
	@Override
	public void addPodClicked() {

		// Does nothing while the user fetch is pending or after it failed; an unverified user gets
		// a verification prompt instead of the editor.
		if(loggedInUser != null) {
			if(loggedInUser.getVerified() == false) {
				DialogFragment newFragment = UnverifiedUserDialogFragment.newInstance(R.string.verify_text_one_mine);
				newFragment.show(getActivity().getFragmentManager(), "unverified2");

			} else {
				EditNodeActivity.getLauncherForNew().launch(this);
			}
		}
	}

    /**
     * Node fields from the type chooser, held until the destination picker returns.
     */
    private Map<String, String> nodeMap = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results are ignored, which leaves any pending nuggets or nodeMap in place.
		if(resultCode == Activity.RESULT_OK) {

			if (requestCode == MOVE_REQUEST_CODE) {
				String destinationScid = data.getStringExtra("destination_scid");

                // Pending media wins over a pending node. The nuggets are uploaded to the chosen
                // destination and then cleared, so a later result does not send them again.
                if(nuggets != null && !nuggets.isEmpty()) {
                    UploadService.sendNuggets(nuggets, getActivity(), destinationScid);
                    Toast.makeText(getBaseContext(), R.string.upload_in_progress, Toast.LENGTH_LONG).show();
                    nuggets = null;
                } else if (nodeMap != null) {

                    // Picks the toast by node type, ignoring case. For example, type "Feed" gives
                    // feed_added, and an unrecognised type keeps the generic added text.
                    String nodeType = nodeMap.get("type");
                    int toastText = R.string.added;
                    if(nodeType.equalsIgnoreCase("folder")) toastText = R.string.folder_added;
                    else if(nodeType.equalsIgnoreCase("feed")) toastText = R.string.feed_added;
                    else if(nodeType.equalsIgnoreCase("link")) toastText = R.string.link_added;
                    Node.create(destinationScid, nodeMap, null);

                    Toast.makeText(getBaseContext(), toastText, Toast.LENGTH_LONG).show();
                }
			} else if(requestCode == CHOOSE_MEDIA_REQUEST_ID || requestCode == CAPTURE_MEDIA_REQUEST_ID) {

                if(mediaGetter != null) {
                    try {
                        // Converts the picker or camera result into nuggets and then asks where to
                        // post; the upload itself happens when that picker returns under
                        // MOVE_REQUEST_CODE. An incompatible type shows an error and skips the
                        // picker.
                        nuggets = mediaGetter.handleResults(requestCode, resultCode, data);

                            DestinationSelectorActivity_Post.getLauncher().setIsTopLevel(true).setTitle(getResources().getString(R.string.choose_where_to_post)).launch(getActivity(), MOVE_REQUEST_CODE);

                    } catch (MediaGetter.IncompatibleTypeException e) {
                        DialogFragment frag = AlertDialogFragment.newInstance(R.string.unsupported_image_type, -1);
                        frag.show(getActivity().getFragmentManager(), "error");
                    }
                }
			}
		}
	}

    @Override
    public void onClick(int which) {
        // Forwards the choice made in the media-type dialog to the getter set by
        // rOnMediaGetterCreated.
        mediaGetter.handleImageTypeDialog(getActivity(), which);
    }

    @Override
    public void rOnCreateNode(Map<String, String> map) {
        // The node is created only when the destination picker returns with MOVE_REQUEST_CODE.
        // Media left from a post whose destination was cancelled would take priority, so it goes.
        nodeMap = map;
        nuggets = null;
        DestinationSelectorActivity_Post.getLauncher().setIsTopLevel(true).setTitle(getResources().getString(R.string.choose_where_to_post)).launch(getActivity(), MOVE_REQUEST_CODE);
    }

    @Override
    public void rOnMediaGetterCreated(MediaGetter mediaGetter) {
        Log.d("MediaGetter", "Created");
        // Keeps the getter so the later activity result can be routed to it, then lets it start
        // its own flow with this activity.
        this.mediaGetter = mediaGetter;
        this.mediaGetter.execute(this);
    }
}
