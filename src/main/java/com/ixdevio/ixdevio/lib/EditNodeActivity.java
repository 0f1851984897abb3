/*
 * Drives a settings screen that either edits an existing node or creates a new pod, choosing the
 * mode from the launcher extras. For an existing node, onCreate asks NodeStore for the node and
 * UserStore for the logged-in user in parallel. Both callbacks call setData, which fills the form
 * only once both have arrived. Pod categories and pod-creation results come back as local
 * broadcasts, handled only while the activity is resumed. The accept button checks the title,
 * builds a string map from the visible fields and passes it to Node.create or Node.save. For the
 * owner's pod, a ListView under the form lists the owner first and then the permission holders.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.getters.FileLauncher;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.model.Permission;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ByteSizeConverter;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.PermissionsUtils;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.ThumbPickerView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces: unfollow-dialog buttons, delete confirmation, and the
 * media-type choice, which is handed on to bannerPicker in onClick(int).
 */
public class EditNodeActivity extends ActivityBasedIxdevioActivity
implements UnfollowDialogFragment.UnfollowDialogFragmentListener,
DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener,
ChooseMediaDialogListener{
	/**
	 * onCreate throws when the intent carries no extras, so this activity must be started through
	 * one of these launcher factories.
	 */
	public static ActivityLauncher getLauncherForEdit(String scid){
		return new ActivityLauncher(scid, false);
	}
	/**
	 * Passes an empty scid; onCreate reads SCID_EXTRA only when isNew is false, so scid stays ""
	 * for a new pod.
	 */
	public static ActivityLauncher getLauncherForNew(){
		return new ActivityLauncher("", true);
	}
	/**
	 * onActivityResult checks this code only after bannerPicker.handleResult has returned false
	 * for the result.
	 */
	private static final int MOVE_REQUEST_CODE = 5000;
	/**
	 * Intent extra keys written by ActivityLauncher.getIntent and read back in onCreate.
	 */
	private static final String SCID_EXTRA = "skid_extra";
	private static final String IS_NEW_EXTRA = "isnew_extra";
	/**
	 * Bundle keys for the form state. onCreate treats the presence of SAVED_TITLE_EXTRA as the
	 * sign that the whole set was written.
	 */
	private static final String SAVED_THUMB_PATH_EXTRA = "saved_thumb_path_extra";
	private static final String SAVED_THUMB_REMOVED_EXTRA = "saved_thumb_removed_extra";
	private static final String SAVED_TITLE_EXTRA = "saved_title_extra";
	private static final String SAVED_SUMMARY_EXTRA = "saved_summary_extra";
	private static final String SAVED_KEYWORDS_EXTRA = "saved_keywords_extra";
	private static final String SAVED_CATEGORY_EXTRA = "saved_category_extra";
	private static final String SAVED_IS_HIDDEN_EXTRA = "saved_is_hidden_extra";
	private static final String SAVED_IS_PUBLIC_EXTRA = "saved_is_public_extra";
	private static final String SAVED_ADD_MODE = "saved_add_mode";
	private ListView list;
	private ListAdapter adapter = null;
	private ImageView bannerImage;
	private View bannerLayout;
	private TextView bannerImageHelperText;
	private TextView categoryLabel;
	private Spinner categorySpinner;
	private View categorySpinnerLayout;
	private ThumbPickerView.BannerPicker bannerPicker;
	private EditText titleEditText;
	private EditText descriptionEditText;
	private EditText keywordsEditText;
	private View postingLayout;
	private View postingInfo;
	private Switch hiddenSwitch;
	private View accessLayout;
	private ImageView accessAdd;
	private View accessBottomLayout;
	private ImageView accessLock;
	private TextView accessPrivatePublic;
	private TextView accessPrivatePublicHelperText;
	private TextView addedUsername;
	private TextView addedDate;
	private TextView modifiedUsername;
	private TextView modifiedDate;
	private TextView sourceUrl;
	private TextView filenameValue;
	private TextView sizeValue;
	private View actionButtons;
	private View inviteButton;
	private View deleteButton;
	private View shareFileButton;
	private View openInButton;
	private View shareLinkButton;
	private View moveToButton;
	private View followButton;
	private ImageView followButtonImage;
	private TextView followButtonText;
	private View header;
	private View footer;
	private View footerLayout;
	private Switch postingSwitch;
	private View folderTypeWidget;
	private RadioGroup folderTypeRadioGroup;
	private RadioButton regularRadio;
	private RadioButton bbRadio;
	private RadioButton homeworkRadio;
	private TextView titleLabel;
	private TextView descriptionLabel;
	private TextView keywordsLabel;
	private View topPadding;
	private View hiddenLayout;
	private View addedLayout;
	private View modifiedLayout;
	private View sourceLayout;
	private View itemLayout;
	private TextView itemCount;
	private View filenameLayout;
	private View sizeLayout;
	/**
	 * Each store listener field holds its object only while its request is pending. The object's
	 * own callback sets the field to null, and onStop clears all three.
	 */
	private NodeStoreListener listener = null;
	/**
	 * Stays null for a new pod. For an existing node it is set in NodeStoreListener.requestSuccess
	 * before hideAppropriateViews and setData run, and both of those read it without a null check.
	 */
	private Node node = null;
    private String scid = "";
    /**
     * Needed by setData, which returns early without it, and by the public-access text and
     * radio-label choice.
     */
    private User loggedInUser = null;
    private UserStoreListener userListener = null;
    private NodeAuthorStoreListener nodeAuthorListener = null;
    /**
     * Shown in the first permission row. Until UserStore delivers it, that row has no name or
     * picture.
     */
    private User nodeAuthor = null;
    
    /**
     * Maps category id to name from the latest categories broadcast. jsonToDictionary clears and
     * refills it, and setcategoryId searches it by value to turn a name back into an id.
     */
    private HashMap<Integer, String> dictionary = new HashMap<Integer, String>();
    
    /**
     * Names copied from dictionary and then sorted. categoriesArray is the matching array snapshot
     * that backs the spinner, so spinner positions index into it.
     */
    private ArrayList<String> categories = new ArrayList<>();
    
    /**
     * Stays null until the first successful categories broadcast, so setcategoryId does nothing
     * before the spinner has real entries.
     */
    private String categoriesArray[] =  null;
    
    /**
     * -1 means no category has been picked. An existing node's save leaves category_id out at -1,
     * while a new pod's save sends the number as it is.
     */
    private int selectedCategoryId = -1;
    
    /**
     * Each saved value stays null unless onCreate restored state. A non-null value beats the
     * node's own value in setData and setupBannerPicker.
     */
    private String savedThumbPath = null;
	private Boolean savedThumbRemoved= null;
	private String savedTitle = null;
	private String savedSummary = null;
	private String savedKeywords = null;
	private Integer savedCategoryId = null;
	private Boolean savedIsHidden = null;
	private Boolean savedIsPublic = null;
	private String savedAddMode  = null;
	/**
	 * Toggled by tapping accessBottomLayout. It is sent as is_public, with is_hidden always its
	 * opposite.
	 */
	private boolean isPublic;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().getExtras()== null){
        	throw new IllegalArgumentException("Use the launcher luke");
        }
        // Read before the restore below because it decides whether scid is taken from the intent.
        isNewPod = getIntent().getBooleanExtra(IS_NEW_EXTRA,false);
        if(!isNewPod){
        	scid = getIntent().getStringExtra(SCID_EXTRA);
        }
        
        // Restoring here, before any view setup, matters because the new-pod setup and setData
        // both read these fields. After any restore, every saved Boolean and Integer is non-null,
        // because getBoolean and getInt return false or 0 for absent keys. Saved values then take
        // precedence over the node's values. A state saved before the form was filled holds none.
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVED_TITLE_EXTRA)){
        	savedThumbPath = savedInstanceState.getString(SAVED_THUMB_PATH_EXTRA);
        	savedThumbRemoved = savedInstanceState.getBoolean(SAVED_THUMB_REMOVED_EXTRA);
	        savedTitle = savedInstanceState.getString(SAVED_TITLE_EXTRA);
	        savedSummary = savedInstanceState.getString(SAVED_SUMMARY_EXTRA);
	        savedKeywords = savedInstanceState.getString(SAVED_KEYWORDS_EXTRA);
	        savedCategoryId = savedInstanceState.getInt(SAVED_CATEGORY_EXTRA);
	        // Copied into the live field as well, so a category picked before the restore is the
	        // one the categories receiver selects and the one a save sends.
	        selectedCategoryId = savedCategoryId;
	        savedIsHidden = savedInstanceState.getBoolean(SAVED_IS_HIDDEN_EXTRA);
	        savedIsPublic = savedInstanceState.getBoolean(SAVED_IS_PUBLIC_EXTRA);
	        savedAddMode = savedInstanceState.getString(SAVED_ADD_MODE);
        }
        
        // The layout must contain a ListView with android.R.id.list. initializeViews has to run
        // before any branch that touches views.
        setContentView(R.layout.simple_list_activity);  
        initializeViews();
        
        if(isNewPod){
        	hideAndSetValuesOfAppropriateViewsForNewPod();
        }else{
	        // The node and user requests run at the same time and may finish in either order.
	        // Whichever callback arrives second gets past setData's guard. hideAppropriateViews
	        // runs only from the node callback.
	        listener = new NodeStoreListener();
		    NodeStore.getInstance().request(scid,NodeStore.getGetter(scid, 0),listener);
		    userListener = new UserStoreListener();
		    UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(),UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);
        }
        // Built in both modes, after the mode-specific setup, so the accept button sees the final
        // isNewPod and views.
        setupHeader();

	 }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the permission rows each time the screen becomes visible, so changes to
        // node.getPermissions() or nodeAuthor made while it was hidden show up.
        adapter.notifyDataSetChanged();
    }
    
	  
   /**
    * BMACTION_CATEGORIES is handed to the categories request as its reply action, and
    * mMessageReceiver tells replies apart by action.
    */
   private static final String BMACTION_CATEGORIES = "com.ixdevio.got_some_cats";
   private static final String BMACTION_POD_SAVED = "com.ixdevio.pod_saved";
   
   @Override
   protected void onResume() {
  	super.onResume();
     // Registered from here until onPause, so any of these broadcasts sent while the activity is
     // paused does not reach it. For example, a category reply that arrives then leaves the
     // spinner disabled.
     IntentFilter messageFilter = new IntentFilter();
     messageFilter.addAction(BMACTION_CATEGORIES);
     messageFilter.addAction(BMACTION_POD_SAVED);
     LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver( mMessageReceiver, messageFilter);
     
     IntentFilter downloadFilter = new IntentFilter();
     // The only action on this filter. fileDownloadListener uses it to close the "downloading"
     // progress dialog.
     downloadFilter.addAction("file_downloaded");
     LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver( fileDownloadListener, downloadFilter);
   }
   
   @Override
   protected void onPause() {
  	  super.onPause();
  	  // Pairs each registerReceiver in onResume with an unregister, so the receivers are never
  	  // registered twice across pause/resume cycles.
  	  LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
  	  LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(fileDownloadListener);
   } 
   
    @Override
    public void onStop(){
        super.onStop();
        // Only this activity's own references are cleared here. onStart does not make new
        // requests.
        listener = null;
        userListener = null;
        nodeAuthorListener = null; 
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// An existing node whose data has not both loaded yet saves nothing, so a restore then
    	// takes every value from the node.
    	super.onSaveInstanceState(outState);
    	// Captured from the live views so a restore can refill the form before the node reloads.
    	// An existing node's form is empty until setData fills it, and then nothing is kept.
    	if(!isNewPod && (node == null || loggedInUser == null)) return;
    	// Also updates the saved* fields, because setData and setupBannerPicker read those fields
    	// if they run again in this instance.
    	savedThumbPath = bannerPicker.getThumbPath();
    	outState.putString(SAVED_THUMB_PATH_EXTRA, savedThumbPath);
    	outState.putBoolean(SAVED_THUMB_REMOVED_EXTRA, bannerPicker.thumbHasBeenDeleted());
    	savedTitle =titleEditText.getText().toString(); 
    	outState.putString(SAVED_TITLE_EXTRA, savedTitle);
    	savedSummary = descriptionEditText.getText().toString();
    	outState.putString(SAVED_SUMMARY_EXTRA, savedSummary);
    	savedKeywords = keywordsEditText.getText().toString();
    	outState.putString(SAVED_KEYWORDS_EXTRA, savedKeywords);
    	// Written even when it is -1. getInt returns it unchanged on restore, and the save step
    	// skips it again.
    	outState.putInt(SAVED_CATEGORY_EXTRA,selectedCategoryId);
    	outState.putBoolean(SAVED_IS_HIDDEN_EXTRA, hiddenSwitch.isChecked());
    	outState.putBoolean(SAVED_IS_PUBLIC_EXTRA, isPublic);
    	// Saved as the server string, so setData can match it against "NORMAL", "ADD" and "SUBMIT"
    	// in the same way as node.getAddMode().
    	outState.putString(SAVED_ADD_MODE, addModeRadioToServerString());
    	
    }
  
    
	/**
	 * Header and footer are inflated with no parent and added to the list before setAdapter. Their
	 * order matters on older platforms, which reject addHeaderView after an adapter is set. The
	 * form scrolls together with the permission rows.
	 */
	private void initializeViews(){
		list =  (ListView)findViewById(android.R.id.list);
		list.setFooterDividersEnabled(false);
		list.setHeaderDividersEnabled(false);
		list.setDivider(null);
		list.setDividerHeight(0);
		
        list.setBackgroundColor(getResources().getColor(R.color.white));
        header = getLayoutInflater().inflate(R.layout.activity_edit_node_header, null);
        footer = getLayoutInflater().inflate(R.layout.activity_edit_node_footer, null);
        list.addHeaderView(header);
        list.addFooterView(footer);
        adapter = new ListAdapter();
	    list.setAdapter(adapter);
	    
	    actionButtons =  header.findViewById(R.id.action_buttons);
	    inviteButton =  header.findViewById(R.id.invite_button_layout);
	    shareLinkButton = header.findViewById(R.id.share_link_button_layout);
	    shareFileButton = header.findViewById(R.id.share_file_button_layout);
	    openInButton = header.findViewById(R.id.open_in_button_layout);
	    moveToButton = header.findViewById(R.id.move_to_button_layout);
	    followButton = header.findViewById(R.id.follow_button_layout);
	    followButtonImage = (ImageView)header.findViewById(R.id.follow_image);
	    followButtonText = (TextView)header.findViewById(R.id.follow_text);
	    deleteButton =  header.findViewById(R.id.delete_button_layout);
	    ViewTouchFader.fadeViewOnTouch(inviteButton, 0.5f);
	    ViewTouchFader.fadeViewOnTouch(shareLinkButton, 0.5f);
	    ViewTouchFader.fadeViewOnTouch(shareFileButton, 0.5f);
	    ViewTouchFader.fadeViewOnTouch(openInButton, 0.5f);
	    ViewTouchFader.fadeViewOnTouch(moveToButton, 0.5f);
	    ViewTouchFader.fadeViewOnTouch(followButton, 0.5f);
	    ViewTouchFader.fadeViewOnTouch(deleteButton, 0.5f);
	    // Opens the destination picker for a result. onActivityResult reads "destination_scid" and
	    // "destination_name" from the reply and moves the node.
	    moveToButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DestinationSelectorActivity_Move.getLauncher(scid).setIsTopLevel(true).launch(getActivity(), MOVE_REQUEST_CODE);
			}
		});
	    bannerLayout = header.findViewById(R.id.banner_layout);
	    bannerImage = (ImageView) header.findViewById(R.id.banner);
	    // BannerPicker keeps the chosen thumb path and a deleted flag. onSaveInstanceState and the
	    // accept button read both of these.
	    bannerPicker = new ThumbPickerView.BannerPicker(bannerImage);
	    bannerImageHelperText = (TextView)header.findViewById(R.id.helper_text);
	    
	    titleLabel = (TextView) header.findViewById(R.id.node_title_label);
	    titleEditText = (EditText) header.findViewById(R.id.node_title);
	    descriptionLabel= (TextView) header.findViewById(R.id.node_description_label);
	    descriptionEditText = (EditText) header.findViewById(R.id.node_description);
	    keywordsLabel =  (TextView) header.findViewById(R.id.keywords_label);
	    keywordsEditText = (EditText) header.findViewById(R.id.keywords);
	    categoryLabel = (TextView) header.findViewById(R.id.category_label);
	    categorySpinnerLayout = header.findViewById(R.id.category_spinner_layout);
	    categorySpinner =  (Spinner) header.findViewById(R.id.category);
	    // Stays disabled until a successful categories broadcast gives it an adapter.
	    categorySpinner.setEnabled(false);
	    // Looked up on the activity window rather than inside header, unlike the views around it.
	    hiddenLayout = findViewById(R.id.hidden_layout);
	    hiddenSwitch = (Switch) header.findViewById(R.id.hidden);
	    postingLayout = header.findViewById(R.id.posting_layout);
	    postingInfo = header.findViewById(R.id.posting_info);
	    ViewTouchFader.fadeViewOnTouch(postingInfo, 0.5f);
	    postingSwitch = (Switch) header.findViewById(R.id.posting);
	    folderTypeWidget = header.findViewById(R.id.folder_type_widget);
        TextView folderTypeLabel = ((TextView)folderTypeWidget.findViewById(R.id.folder_type_label));
        // The string resource holds HTML markup, which Html.fromHtml turns into spans for the
        // label.
        folderTypeLabel.setText(Html.fromHtml(getString(R.string.add_mode_header)),BufferType.SPANNABLE);
        folderTypeRadioGroup = (RadioGroup) header.findViewById(R.id.folder_type_radiogroup);
        regularRadio = (RadioButton) header.findViewById(R.id.radioRegular);
        bbRadio = (RadioButton) header.findViewById(R.id.radioBulletinBoard);
        homeworkRadio = (RadioButton) header.findViewById(R.id.radioHomework);
        accessLayout = header.findViewById(R.id.access_layout);
        accessAdd = (ImageView)header.findViewById(R.id.access_add);
        ViewTouchFader.fadeViewOnTouch(accessAdd, 0.5f);
        accessBottomLayout = header.findViewById(R.id.access_bottom_layout);
        accessLock = (ImageView) header.findViewById(R.id.access_lock);
        accessPrivatePublic = (TextView) header.findViewById(R.id.access_private_public);
        accessPrivatePublicHelperText = (TextView) header.findViewById(R.id.access_people_listed);
        footerLayout = footer.findViewById(R.id.footer_layout);
        topPadding = footer.findViewById(R.id.top_padding);
        addedLayout = footer.findViewById(R.id.added_layout);
        addedUsername = (TextView) footer.findViewById(R.id.added_username);
        ViewTouchFader.fadeViewOnTouch(addedUsername, 0.5f);
        addedDate = (TextView) footer.findViewById(R.id.added_date);
	    modifiedLayout = footer.findViewById(R.id.modified_layout);
	    modifiedUsername = (TextView) footer.findViewById(R.id.modified_username);
	    ViewTouchFader.fadeViewOnTouch(modifiedUsername, 0.5f);
	    modifiedDate = (TextView) footer.findViewById(R.id.modified_date);
	    sourceLayout = footer.findViewById(R.id.source_layout);
	    sourceUrl = (TextView) footer.findViewById(R.id.source_url);
	    ViewTouchFader.fadeViewOnTouch(sourceUrl, 0.5f);
	    itemLayout = footer.findViewById(R.id.items_layout);
	    itemCount = (TextView) footer.findViewById(R.id.item_count); 
	    filenameLayout = footer.findViewById(R.id.filename_layout);
	    filenameValue = (TextView) footer.findViewById(R.id.filename_value);
	    sizeLayout = footer.findViewById(R.id.size_layout);
	    sizeValue = (TextView) footer.findViewById(R.id.size_value);
	 }

	private boolean isNewPod;
	
	/**
	 * A new pod shows only the banner, the title and the category spinner. The action buttons, the
	 * other form sections and the whole footer are hidden.
	 */
	private void hideAndSetValuesOfAppropriateViewsForNewPod(){
		setTitle(getString(R.string.create_pod_title));
		bannerImageHelperText.setText(R.string.edit_pod_icon);
		setupBannerPicker();
		bannerPicker.setPhotoType(ThumbPickerView.BannerPicker.POD_PHOTO);
		// Refills a title typed before the restore. The hint below shows only while the field is
		// empty.
		if(savedTitle!=null){
			titleEditText.setText(savedTitle);
		}
		titleEditText.setHint(R.string.hint_pod_name_2);
		titleEditText.requestFocus();
		// The reply comes back as a local broadcast with this action, which mMessageReceiver turns
		// into spinner entries.
		IxdevioJsonObjectRequest request = ApiWrapperFactory.getPodCategoriesRequest(BMACTION_CATEGORIES);
		VolleyBall.getInstance().getQueue().add(request);
		setSpinnerOnItemSelectedListener();
		actionButtons.setVisibility(View.GONE);
		descriptionLabel.setVisibility(View.GONE);
		descriptionEditText.setVisibility(View.GONE);
		keywordsLabel.setVisibility(View.GONE);
		keywordsEditText.setVisibility(View.GONE);
		hiddenLayout.setVisibility(View.GONE);
		postingLayout.setVisibility(View.GONE);
		folderTypeWidget.setVisibility(View.GONE);
		accessLayout.setVisibility(View.GONE);
		topPadding.setVisibility(View.GONE);
		footerLayout.setVisibility(View.GONE);
	}
    
	/**
	 * Starts from a baseline (item count and posting hidden, move shown), then hides per node type
	 * and finally by permission. It only hides views, apart from setting moveToButton visible, so
	 * it is meant to run once per loaded node. A type not listed in the switch keeps the baseline.
	 */
	private void hideAppropriateViews(){
		itemLayout.setVisibility(View.GONE);
		postingLayout.setVisibility(View.GONE);
		moveToButton.setVisibility(View.VISIBLE);
		bannerPicker.setPhotoType(ThumbPickerView.BannerPicker.NODE_PHOTO);
		switch (node.getType()) {
		case Node.POD_TYPE:
			// The follow button stays for pods owned by someone else; setData then binds it to
			// FollowAPI.
			if(node.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
				followButton.setVisibility(View.GONE);
			}
			shareFileButton.setVisibility(View.GONE);
			openInButton.setVisibility(View.GONE);
			hiddenLayout.setVisibility(View.GONE);
			sizeLayout.setVisibility(View.GONE);
			filenameLayout.setVisibility(View.GONE);
			sourceLayout.setVisibility(View.GONE);
			moveToButton.setVisibility(View.GONE);
			bannerPicker.setPhotoType(ThumbPickerView.BannerPicker.POD_PHOTO);
			break;
		case Node.FOLDER_TYPE:
			inviteButton.setVisibility(View.GONE);
			shareFileButton.setVisibility(View.GONE);
			openInButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sizeLayout.setVisibility(View.GONE);
			sourceLayout.setVisibility(View.GONE);
			filenameLayout.setVisibility(View.GONE);
			break;
		case Node.PHOTO_TYPE:
			bannerImageHelperText.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sourceLayout.setVisibility(View.GONE);
			folderTypeWidget.setVisibility(View.GONE);
			break;
		case Node.VIDEO_TYPE:
			inviteButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			// A video with a subtype keeps the source URL but loses size and file sharing. A plain
			// video with NO_SUBTYPE keeps those and loses the source URL. openInButton follows the
			// same split between openLink and openFile.
			if(node.getSubtype()!=Node.NO_SUBTYPE){
				sizeLayout.setVisibility(View.GONE);
				shareFileButton.setVisibility(View.GONE);
			}else{
				sourceLayout.setVisibility(View.GONE);
			}
			folderTypeWidget.setVisibility(View.GONE);
			break;
		case Node.AUDIO_TYPE:
			inviteButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sourceLayout.setVisibility(View.GONE);
			sourceUrl.setVisibility(View.GONE);
			folderTypeWidget.setVisibility(View.GONE);
			break;
		case Node.PDF_TYPE:
			inviteButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sourceLayout.setVisibility(View.GONE);
			folderTypeWidget.setVisibility(View.GONE);
			break;
		case Node.FILE_TYPE:
			inviteButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sourceLayout.setVisibility(View.GONE);
			folderTypeWidget.setVisibility(View.GONE);
			break;
		case Node.FEED_TYPE:
			inviteButton.setVisibility(View.GONE);
			shareFileButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sizeLayout.setVisibility(View.GONE);
			filenameLayout.setVisibility(View.GONE);
			folderTypeWidget.setVisibility(View.GONE);
			break;
		case Node.LINK_TYPE:
			inviteButton.setVisibility(View.GONE);
			shareFileButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sizeLayout.setVisibility(View.GONE);
			filenameLayout.setVisibility(View.GONE);
			folderTypeWidget.setVisibility(View.GONE);
			break;
		case Node.UNKNOWN_TYPE:
			inviteButton.setVisibility(View.GONE);
			shareFileButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			categorySpinnerLayout.setVisibility(View.GONE);
			keywordsLabel.setVisibility(View.GONE);
			keywordsEditText.setVisibility(View.GONE);
			accessLayout.setVisibility(View.GONE);
			topPadding.setVisibility(View.GONE);
			sizeLayout.setVisibility(View.GONE);
			filenameLayout.setVisibility(View.GONE);
			sourceLayout.setVisibility(View.GONE);
			folderTypeWidget.setVisibility(View.GONE);
			break;

		}
		// These two checks run after the type switch, so they can hide sections that the per-type
		// case left visible.
		if(!node.isCanEnable()){
			hiddenLayout.setVisibility(View.GONE);
		}
		if(!isLoggedUsersPod()){
			accessLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancel goes on the left and accept on the right. The accept handler checks the title first
	 * and then either creates a new pod or saves the existing node.
	 */
	private void setupHeader(){
		HeaderBarView hb = getHeaderBar();
        hb.addViewToLeft(HeaderBarView.makeCancelButton(this));
        View acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One alert is built per tap, but it is shown only by a failing check, each with
				// its own message.
				AlertDialog ad = new AlertDialog.Builder(EditNodeActivity.this).create();
				ad.setCancelable(false);
				ad.setTitle(getResources().getString(R.string.error_more_creative));
				ad.setButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				boolean isBannedTitle = isBannedTitle();
				String enteredTitle = titleEditText.getText().toString();
				// Checks run in order, and the first failure wins. For a new pod, "ab" has length
				// 2 < 3 and gets error_pod_name_1, while "newpod" passes the length check and gets
				// error_pod_name_2. Existing pods follow the same rules, and other node types skip
				// the title checks entirely.
				if(isNewPod && (enteredTitle.length()<3)){
					ad.setMessage(getResources().getString(R.string.error_pod_name_1));
					ad.show();
				}else if(isNewPod && isBannedTitle){
					ad.setMessage(getResources().getString(R.string.error_pod_name_2));
					ad.show();
				}else if(node != null && node.getType()==Node.POD_TYPE && enteredTitle.length()<3 ){
					ad.setMessage(getResources().getString(R.string.error_pod_name_1));
					ad.show();
				}else if(node != null && node.getType()==Node.POD_TYPE && isBannedTitle){
					ad.setMessage(getResources().getString(R.string.error_pod_name_2));
					ad.show();	
				}else if(isNewPod){
					MyMixPanel.newEvent("Create New Pod").setLocation("Node Settings").queue(v.getContext());
					Node.create(null, createSaveDictionary(), bannerPicker.getBannerFile());
					ProgressSpinnerDialogFragment dialog = ProgressSpinnerDialogFragment.newInstance(R.string.saving_pod, false);
					dialog.show(getFragmentManager(), "create pod progress");
				}else{
					MyMixPanel.newEvent("Save Node").setLocation("Node Settings").addNodeToProps(node).queue(v.getContext());
					// Saves and closes straight away without waiting for a reply. The deleted flag
					// tells the save call to drop the current thumb.
					Node.save(scid, bannerPicker.thumbHasBeenDeleted(), createSaveDictionary(), bannerPicker.getBannerFile());
					finish();
				}
			}
			// Compares the whole title, ignoring case only. "NEW POD" is rejected, but " New Pod"
			// with a leading space or "New Pod!" passes, because nothing is trimmed.
			private boolean isBannedTitle(){
				String enteredTitle = titleEditText.getText().toString();
				
				return "New Pod".equalsIgnoreCase(enteredTitle) ||
						"NewPod".equalsIgnoreCase(enteredTitle) ||
						"My First Pod".equalsIgnoreCase(enteredTitle)||
						"MyFirstPod".equalsIgnoreCase(enteredTitle);	
			}
        });
        hb.addViewToRight(acceptButton);
	}
	
	/**
	 * A new pod sends only type, title and category_id. For an existing node, each optional key is
	 * added only when its view is VISIBLE, so hideAppropriateViews decides the payload. A folder,
	 * for example, never sends keywords, category_id or is_public.
	 */
	private Map<String, String> createSaveDictionary(){
        Map<String, String> dictionary = new HashMap<String, String>();
        if(isNewPod){
        	dictionary.put("type", getTypeString());
        	dictionary.put("title", titleEditText.getText().toString());
        	dictionary.put("category_id", Integer.toString(selectedCategoryId));
        }else{
        	dictionary.put("title", titleEditText.getText().toString());
	        dictionary.put("summary", descriptionEditText.getText().toString());
	        if(keywordsEditText.getVisibility()==View.VISIBLE){
	        	dictionary.put("keywords", keywordsEditText.getText().toString());
	        }
	        if(categorySpinnerLayout.getVisibility()==View.VISIBLE && selectedCategoryId!=-1){
	        	dictionary.put("category_id", Integer.toString(selectedCategoryId));
	        }
	        if(hiddenSwitch.getVisibility()==View.VISIBLE){
	        	// is_enabled is the inverse of the switch: when the switch is checked, "false" is
	        	// sent.
	        	dictionary.put("is_enabled", Boolean.toString(!hiddenSwitch.isChecked()));
	        }
	        if(accessLayout.getVisibility()==View.VISIBLE){
	        	dictionary.put("is_public", Boolean.toString(isPublic));
	        	// is_hidden is always the opposite of is_public, so the pair is ("true","false")
	        	// or ("false","true").
	        	dictionary.put("is_hidden", Boolean.toString(isPublic?false:true));
	        }
	        if(folderTypeWidget.getVisibility()==View.VISIBLE){
	        	dictionary.put("add_mode",addModeRadioToServerString());
	        }
        }
        
        return dictionary;
	}
	
	/**
	 * Maps the checked radio to the server's add-mode string. When no radio or the regular one is
	 * checked, the result falls through to "NORMAL".
	 */
	private String addModeRadioToServerString(){
		int checkedID = folderTypeRadioGroup.getCheckedRadioButtonId();
        
        return  
        		(checkedID==R.id.radioBulletinBoard)?  "ADD"  : 
        		(checkedID==R.id.radioHomework)? "SUBMIT"  : 
        		"NORMAL";
	}
	
    /**
     * Always "POD" for a new pod. For an existing node, a type not listed below, such as
     * UNKNOWN_TYPE, gives "".
     */
    private String getTypeString(){
        String typeString;
        
        if(isNewPod){
        	typeString = "POD";
        } else {
	        typeString = "";
	        switch (node.getType()) {
	        case Node.POD_TYPE:
	            typeString = "POD";
	            break;
	        case Node.FOLDER_TYPE:
	            typeString = "FOLDER";
	            break;
	        case Node.PHOTO_TYPE:
	            typeString = "PHOTO";
	            break;
	        case Node.VIDEO_TYPE:
	            typeString = "VIDEO";
	            break;
	        case Node.AUDIO_TYPE:
	            typeString = "AUDIO";
	            break;
	        case Node.PDF_TYPE:
	            typeString = "PDF";
	            break;
	        case Node.FILE_TYPE:
	            typeString = "FILE";
	            break;
	        case Node.FEED_TYPE:
	            typeString = "FEED";
	            break;
	        case Node.LINK_TYPE:
	            typeString = "LINK";
	            break;
	        }
        }
        
        return typeString;
    }
    
    private void openLink(){
    	String url = node.getAbsoluteContentUrl();
    	Uri uri = Uri.parse(url);
    	startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    
    /**
     * Passes false to FileLauncher to open the content. shareFile passes true with the same URL
     * and names.
     */
    private void openFile(){
    	String url = node.getAbsoluteContentUrl();
		new FileLauncher(this, url, false, 
				node.getOriginalFilename(), node.getTitle()).execute();
    }
    
    private void shareFile(){
    	String url = node.getAbsoluteContentUrl();
		new FileLauncher(this, url, true, 
				node.getOriginalFilename(), node.getTitle()).execute();
    }
    
    /**
     * Parses a timestamp in the "yyyy-MM-dd'T'HH:mm:ssZ" pattern and re-renders it as "MMM d,
     * yyyy, h:mm a" in English. On a ParseException it returns null, so setText then shows empty
     * text.
     */
    private String formatDate(String dateString){
    	SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    	SimpleDateFormat finalDateFormatter = new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.ENGLISH);
    	String formattedDate = null;
    	try {
			Date date = timeStampFormatter.parse(dateString);
			formattedDate = finalDateFormatter.format(date);
		} catch (ParseException e) {}
    	return formattedDate;
    }
    
    /**
     * Supplies the rows of the permission list below the header. It has rows only for a loaded pod
     * owned by the logged-in user, and every other case gives zero rows.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = 0;
            if(node != null && isLoggedUsersPod() ) {
                int type = node.getType();
                if (type == Node.POD_TYPE) {
                    // Always at least one row, so the owner row shows. Null or empty permissions
                    // give 1, and three permissions give 3.
                    count = (node.getPermissions() == null) ? 1 : Math.max(node.getPermissions().size(), 1);
                }
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            return node.getPermissions().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            // isEmpty is always false, so the list never shows an empty view, even when getCount
            // returns 0.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not selectable through the list. Taps are handled by the listener set on
            // each row's inner view in getView.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The child views are stored as tags keyed by their own ids on first inflation, so a
            // reused row skips findViewById.
            View rowView = convertView;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.row_user_list_item_node_edit, parent, false);
                // configure view holder
                rowView.setTag(R.id.row, rowView.findViewById(R.id.row));
                rowView.setTag(R.id.user_or_group_thumb, rowView.findViewById(R.id.user_or_group_thumb));
                rowView.setTag(R.id.edit_privileges, rowView.findViewById(R.id.edit_privileges));
                rowView.setTag(R.id.user_or_group_name, rowView.findViewById(R.id.user_or_group_name));
                rowView.setTag(R.id.ipa_divider_top, rowView.findViewById(R.id.ipa_divider_top));
                rowView.setTag(R.id.ipa_divider_left, rowView.findViewById(R.id.ipa_divider_left));
                rowView.setTag(R.id.ipa_divider_right, rowView.findViewById(R.id.ipa_divider_right));
            }

            String thumbUrl = "";
            // Position 0 is always the author row, whatever the permissions list holds. Positions
            // 1 and up show node.getPermissions().get(position) at the same index.
            if (position == 0) {

                if(nodeAuthor != null) {

                    if (!TextUtils.isEmpty(nodeAuthor.getDisplayName())) {
                        ((TextView) rowView.getTag(R.id.user_or_group_name)).setText(nodeAuthor.getDisplayName());
                    }

                    // the first row shows the node's author as owner
                    ((TextView) rowView.getTag(R.id.edit_privileges)).setText("Owner");
                    ((TextView) rowView.getTag(R.id.edit_privileges)).setTextColor(Color.parseColor("#7a7a7a"));
                    ((View) rowView.getTag(R.id.row)).setOnClickListener(null);

                    if (!TextUtils.isEmpty(nodeAuthor.getPicURL())) {
                        // The author's picture path gets the server added when needed, whereas a
                        // permission's thumb URL is used as it is.
                        thumbUrl = PassportServer.addServerIfNeeded(nodeAuthor.getPicURL());
                    }
                }

            } else {

                // priviliged user
                final Permission p = node.getPermissions().get(position);
                ((TextView) rowView.getTag(R.id.user_or_group_name)).setText(p.getTitleString());
                ((TextView) rowView.getTag(R.id.edit_privileges)).setText(p.getPermissionString());
                if (!p.getThumbUrl().isEmpty()) {
                    thumbUrl = p.getThumbUrl();
                }
                ((TextView) rowView.getTag(R.id.edit_privileges)).setTextColor(Color.parseColor("#292929"));
                ((View) rowView.getTag(R.id.row)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redirect to edit permissions activity for this user
                        EditPermissionsActivity.getLauncher(scid,
                                p.getEditUrl(),
                                p.getThumbUrl(),
                                p.getTitleString(),
                                p.getPermissionLevel())
                                .launch(getActivity());

                    }
                });


            }
            
            // The image is loaded only when a URL was found, fitted and center-cropped to the
            // thumb view.
            if(!thumbUrl.isEmpty()){
	            ImageView iv = (ImageView)rowView.getTag(R.id.user_or_group_thumb);
	            Picasso.with(BaseApplication.getContext()).load(thumbUrl)
	                .fit()
	                .centerCrop()
	                .into(iv);
            }

            // set down the right background based on position
            if (position == getCount() - 1) {
                // last row: hide the dividers and use the bottom background
                ((View) rowView.getTag(R.id.ipa_divider_top)).setVisibility(View.GONE);
                ((View) rowView.getTag(R.id.ipa_divider_left)).setVisibility(View.GONE);
                ((View) rowView.getTag(R.id.ipa_divider_right)).setVisibility(View.GONE);
                ((View) rowView.getTag(R.id.row)).setBackgroundResource(R.drawable.permission_list_bottom_background);
            } else {

                // other rows: show the dividers
                ((View) rowView.getTag(R.id.ipa_divider_top)).setVisibility(View.VISIBLE);
                ((View) rowView.getTag(R.id.ipa_divider_left)).setVisibility(View.VISIBLE);
                ((View) rowView.getTag(R.id.ipa_divider_right)).setVisibility(View.VISIBLE);
                ((View) rowView.getTag(R.id.row)).setBackgroundResource(R.drawable.clickable_row_background);
            }

            return rowView;
        }
    }
    
    /**
     * HashMap values come in no set order, which is why the receiver sorts categories straight
     * after this call.
     */
    private void populateCategories (){
		this.categories.clear();
		this.categories.addAll(dictionary.values());
    }
    
    /**
     * Linear search over categoriesArray by name. With ["Art","Music","Other"], "Music" gives 1,
     * while an unknown or null name gives 0 because equals(null) is false.
     */
    private int getInitialSpinnerPos(String dictString)
    {
    	int i;
    	for (i=0; i<= categoriesArray.length -1; i++ )
    	{
    		if (categoriesArray[i].equals(dictString))
    		{
    			return i;
    		}
    	}
    	return 0; // not found, fall back to the first entry
    }
    
    /**
     * Set only in modes that request categories, so the id is updated as soon as the receiver's
     * setSelection or the user picks an entry.
     */
    private void setSpinnerOnItemSelectedListener(){
    	 categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> parent, View view,
                     int pos, long id) {
                 setcategoryId(pos);
                 // Child 0 is the text view of the closed spinner, which is restyled each time a
                 // selection is made.
                 if (parent.getChildAt(0)!=null) {
                     TextView textView = ((TextView)parent.getChildAt(0));
                     // The selected item shows at 7 points.
                     textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
                     textView.setTextColor(Color.BLACK);
                     
                     textView.setHint(getString(R.string.pod_category));
                 }
             }

             @Override
             public void onNothingSelected(AdapterView<?> parent) {
             }

         });
    }
    
    /**
     * Turns a spinner position back into an id by searching dictionary for the name. If two ids
     * share a name, the last one iterated wins. With no match, selectedCategoryId is left as it
     * was.
     */
    private void setcategoryId(int arrayPos){
    	if(categoriesArray != null){
            String selectedCategory = categoriesArray[arrayPos];

            for (Map.Entry<Integer, String> entry : dictionary.entrySet()) {
                if (entry.getValue().equals(selectedCategory)) {
                	selectedCategoryId = entry.getKey();
                }
            }
        }
    }
    
    /**
     * The restored deleted flag is applied first. There are three paths: an existing non-photo
     * node gets a tappable banner loaded from its image URL, a photo shows its own content and
     * cannot be tapped, and a new pod gets a tappable banner with no URL.
     */
    private void setupBannerPicker(){
    	if(savedThumbRemoved!=null){
    		bannerPicker.setThumbHasBeenDeleted(savedThumbRemoved);
    	}
        
        bannerPicker.displayRemoveOption(true);
        bannerPicker.cropToFillImageView(true);
        bannerPicker.setDefaultThumb(R.drawable.background_banner);
        if(node != null) {
            bannerPicker.setNodeType(node.getType());
            if (node.getType() != Node.PHOTO_TYPE){
            	ViewTouchFader.fadeViewOnTouch(bannerLayout, 0.5f);
            	bannerPicker.setHintTextView(bannerImageHelperText);
    	        bannerLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						bannerPicker.handleClick(v, EditNodeActivity.this);
					}
				});
    	        
    	        // The image is requested at the screen width by the banner_height dimension, so
    	        // the server returns a picture sized for this banner.
    	        Display display = getWindowManager().getDefaultDisplay();
    	        Point size = new Point();
    	        display.getSize(size);
    	        int width = size.x;
    	        int height = (int)getResources().getDimension(R.dimen.banner_height);
    	        String url = "";
    	        if(!node.getAbsoluteImageUrl().isEmpty()){
    		        url = ImageUrlBuilder.makeBuilder(node.getAbsoluteImageUrl())
    		        .setImageFull(true)
    		        .setImageSizePixels(width, height)
    		        .build();
    	        }
    	        
    	        // The node's URL is applied unless a restore marked the thumb as removed. For
    	        // example, savedThumbRemoved true leaves the default background_banner.
    	        if(savedThumbRemoved == null){
    	        	bannerPicker.setThumbUrl(url);
    	        }else if(savedThumbRemoved!=true){
    	        	bannerPicker.setThumbUrl(url);
    	        }
    	        // Set after the URL, so a locally picked image from before the restore replaces
    	        // the server image.
    	        if(savedThumbPath!=null){
    	        	bannerPicker.setThumbPath(savedThumbPath);
    	        }
				} else{
					// For a photo node, the banner shows the full-size photo content itself and
					// gets no click handler or hint text.
					String url = ImageUrlBuilder.makeBuilder(node.getAbsoluteContentUrl())
					        .setImageFull(true)
					        .build();
					    bannerPicker.setThumbUrl(url);
			}
        } else {
        	ViewTouchFader.fadeViewOnTouch(bannerLayout, 0.5f);
        	bannerPicker.setHintTextView(bannerImageHelperText);
	        bannerLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bannerPicker.handleClick(v, EditNodeActivity.this);
				}
			});
	        if(savedThumbPath!=null){
	        	bannerPicker.setThumbPath(savedThumbPath);
	        }
        }
        
    }
    
    /**
     * Checked exception signalling that loggedInUser has not loaded. Every caller here catches it
     * and ignores it.
     */
    private class IllegalNullUser extends Exception{};
    /**
     * The private branch works without a user. The public branch needs the user's community to
     * choose between community and public wording, and it throws before changing any view if the
     * user is missing.
     */
    private void updatePublicPrivateHelperText() throws IllegalNullUser{
		if(isPublic){
			if(loggedInUser==null){
				throw new IllegalNullUser();
			}else{
				accessLock.setImageResource(R.drawable.settings_unlock);
				if(loggedInUser!=null && loggedInUser.getCommunity() != null && loggedInUser.getCommunity().getBrandingBoolean()){
					accessPrivatePublicHelperText.setText(R.string.public_description_community_text);
				  	accessPrivatePublic.setText(R.string.community_text);   
				}else{
					accessPrivatePublicHelperText.setText(R.string.public_description_text);
					accessPrivatePublic.setText(R.string.public_text);
				}
			}
		}else{
			accessLock.setImageResource(R.drawable.settings_lock);
			accessPrivatePublic.setText(R.string.private_text);
			accessPrivatePublicHelperText.setText(R.string.private_description_text);
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled. bannerPicker claims its own request codes first, and the
		// move code is checked only when it declines.
		if (resultCode == Activity.RESULT_OK) {
			if(!bannerPicker.handleResult(this, requestCode, resultCode, data)){
				if(requestCode==MOVE_REQUEST_CODE){
					String destinationScid = data.getStringExtra("destination_scid");
					// The move is started and the screen closes at once. The toast names the
					// destination taken from the picker's reply.
					Node.move(scid, destinationScid);
					String destinationName= data.getStringExtra("destination_name");
			        Toast.makeText(this,
			                getResources().getString(R.string.item_moved_to)+" "+destinationName,
			     		    Toast.LENGTH_LONG)
			 		    .show();
					
					finish();
				}
			}
		}
	}
	
	 private void setData(){
        // Runs from both store callbacks and does nothing until node and loggedInUser are both
        // set. Per-type visibility is already settled by hideAppropriateViews.
        if(loggedInUser != null && node != null) {
	        setTitle(getString(R.string.edit)+ " " + getString(node.getDisplayText(true)));
	        inviteButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                InviteActivity.getLauncher(node.getScid())
	                        .setIsPublic(isPublic)
	                        .launch(EditNodeActivity.this);
	            }
	        });
	        shareLinkButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	@SuppressWarnings("unused")
	                NodeSharer sharer = new NodeSharer(node.getScid(), EditNodeActivity.this);
	            }
	        });
	        shareFileButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                shareFile();
	            }
	        });
	        openInButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Links and feeds open their URL in a viewer app. Videos with NO_SUBTYPE and
	                // the file-like types go through FileLauncher. Pods and folders do nothing.
	                switch(node.getType()){
	                	case Node.LINK_TYPE:
	                		openLink();
	                		break;
	                	case Node.VIDEO_TYPE:
	                		if(node.getSubtype()==Node.NO_SUBTYPE){
		                		openFile();
	                		}else{
	                			openLink();
		                	}	
	                		break;
	                	case Node.AUDIO_TYPE:
	                		openFile();
	                		break;
	                	case Node.PHOTO_TYPE:
	                		openFile();
	                		break;
	                	case Node.PDF_TYPE:
	                		openFile();
	                		break;
	                	case Node.FILE_TYPE:
	                		openFile();
	                		break;
	                	case Node.FEED_TYPE:
	                		openLink();
	                		break;	
	                }
	            }
	        });

            // Bound only when the pod's follow button survived hideAppropriateViews. FollowAPI
            // sets the current image and text, which the click handler then reads.
            if (node.getType() == Node.POD_TYPE && followButton.getVisibility() == View.VISIBLE) {
                FollowAPI api = new FollowAPI(this);
                api.getUsersFollowingNonToggleLayout(scid, followButtonImage, followButtonText);
                // setup navigation
                followButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The shown text decides the action. "Follow" follows at once, flips the
                        // icon and changes the text, while any other text asks first through the
                        // unfollow dialog.
                        if (followButtonText.getText().equals("Follow")) {
                            FollowUtils.followPod(node, true);
                            flipImageView();
                            followButtonText.setText("Following");
                        } else {
                            showUnfollowDialog();
                        }
                    }
                });

            }

	        deleteButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	DeleteConfirmationDialogFragment frag = DeleteConfirmationDialogFragment.newInstance(node);
	                frag.show(getFragmentManager(), node.getScid());
	            }
	        });
            // Called here rather than from onCreate because the existing-node branch needs node
            // for its type and image URL.
            setupBannerPicker();
	        if(node.getType()==Node.POD_TYPE){
	        	 bannerImageHelperText.setText(R.string.edit_pod_icon);
	        }else{
	        	bannerImageHelperText.setText(R.string.edit_cover_image);
	        }
	        
	        // A restored value wins; otherwise the node's title is used if it is not empty. The
	        // summary and keywords below follow the same pattern.
	        if(savedTitle==null){
	        	if(!node.getTitle().isEmpty()){
		        	titleEditText.setText(node.getTitle());
		        }
	        }else{
	        	titleEditText.setText(savedTitle);
	        }
	        if(node.getType()==Node.POD_TYPE){
	        	titleEditText.setHint(R.string.hint_pod_name_2);
	        }
	        if(savedSummary==null){
	        	if(!node.getSummary().isEmpty()){
		        	descriptionEditText.setText(node.getSummary());
		        }
	        }else{
	        	descriptionEditText.setText(savedSummary);
	        }
	        if(savedKeywords==null){
	        	if(!node.getKeywords().isEmpty()){
		        	keywordsEditText.setText(node.getKeywords());
		        }
	        }else{
	        	keywordsEditText.setText(savedKeywords);
	        }
	        // Only pods have a category, so only they request the list and listen for spinner
	        // picks.
	        if(node.getType()==Node.POD_TYPE){
		        IxdevioJsonObjectRequest request = ApiWrapperFactory.getPodCategoriesRequest(BMACTION_CATEGORIES);
		        VolleyBall.getInstance().getQueue().add(request);
		        setSpinnerOnItemSelectedListener();
	        }
	        
	        if(savedIsHidden==null){
	        	hiddenSwitch.setChecked(!node.isEnabled());
	        }else{
	        	hiddenSwitch.setChecked(savedIsHidden);
	        }
	        
	        // The index picks matching entries from the three label arrays. Without a user it
	        // stays 0, which is the pod/public set.
	        int stringKey=0;
	        try {
				stringKey = getRadioSetToUse();
			} catch (IllegalNullUser e) {
	    	    stringKey=0;
			}
	        Resources res = getResources();
	        regularRadio.setText(Html.fromHtml(res.getStringArray(R.array.ftRegular)[stringKey]),BufferType.SPANNABLE);
	        bbRadio.setText(Html.fromHtml(res.getStringArray(R.array.ftBB)[stringKey]),BufferType.SPANNABLE);
	        homeworkRadio.setText(Html.fromHtml(res.getStringArray(R.array.ftHomework)[stringKey]),BufferType.SPANNABLE);

            String addMode;
            if(savedAddMode != null) {
                addMode = savedAddMode;
            } else {
                addMode = node.getAddMode();
            }

	        // An unknown add mode leaves the radio group with whatever its layout checks.
	        if("NORMAL".equals(addMode)){
	        	folderTypeRadioGroup.check(R.id.radioRegular);
	        }else if("ADD".equals(addMode)){
	        	folderTypeRadioGroup.check(R.id.radioBulletinBoard);
	        }else if("SUBMIT".equals(addMode)){
	        	folderTypeRadioGroup.check(R.id.radioHomework);
	        }
	        if(savedIsPublic==null){
	        	isPublic = node.isPublic();
	        }else{
	        	isPublic = savedIsPublic;
	        }
	        // If the user is missing, the access texts keep their layout defaults. In setData the
	        // user is always present, so only the toggle can hit this.
	        try {
	        	updatePublicPrivateHelperText();
			} catch (IllegalNullUser e1) {}
			

            // Only the owner can switch public/private and add people. For everyone else the add
            // icon is removed, and hideAppropriateViews has already hidden the access section.
            if(isLoggedUsersPod()) {
                accessBottomLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isPublic = !isPublic;
                        try {
                            updatePublicPrivateHelperText();
                        } catch(IllegalNullUser e) {}
                    }
                });

                accessAdd.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InviteActivity.getLauncher(node.getScid())
                                .setIsPublic(isPublic)
                                .launch(EditNodeActivity.this);
                    }
                });
            } else {
                accessAdd.setVisibility(View.GONE);
            }



			// The footer shows who created and last changed the node. Tapping either name opens
			// that user's profile by uuid.
			addedUsername.setText(node.getCreatedByUserDisplayName());
            addedUsername.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent launch = new Intent(EditNodeActivity.this, UserProfileActivity.class);
					launch.putExtra("uuid", node.getCreatedByUserUuid());
					EditNodeActivity.this.startActivity(launch);
				}
			});
			addedDate.setText(formatDate(node.getCreated()));
			modifiedUsername.setText(node.getLastModifiedByUserDisplayName());
            modifiedUsername.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	                Intent launch = new Intent(EditNodeActivity.this, UserProfileActivity.class);
					launch.putExtra("uuid", node.getLastModifiedByUserUuid());
					EditNodeActivity.this.startActivity(launch);
				}
			});
			modifiedDate.setText(formatDate(node.getLastModified()));
			sourceUrl.setText(node.getAbsoluteContentUrl());
            sourceUrl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = node.getAbsoluteContentUrl();
			    	Uri uri = Uri.parse(url);
			    	sourceUrl.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
			// An empty original filename hides its row, while the size row always gets text here
			// even when its layout is hidden.
			if(node.getOriginalFilename().isEmpty()){
				filenameLayout.setVisibility(View.GONE);
			}else{
				filenameValue.setText(node.getOriginalFilename());
			}
			sizeValue.setText(ByteSizeConverter.getFileSizeString(node.getFileSize()));
        }

    }
	 
	 /**
	  * Returns 0 to 3: a folder adds 2 and a non-public community adds 1. A folder of a community
	  * user gives 3, and a pod of a user with no community gives 0.
	  */
	 private int getRadioSetToUse() throws IllegalNullUser{
		 	int podVfolder = 0;
		 	int publicVcom = 0;
		 	if(node.getType()==Node.FOLDER_TYPE){
		 		podVfolder = 2;
		 	}
		 	if(loggedInUser==null){
		 		throw new IllegalNullUser();
		 	}
		 	// A user with no community gets the public set, as the public helper text does.
		 	publicVcom= (loggedInUser.getCommunity() == null || loggedInUser.getCommunity().isPublicIxdevio())?0:1;
		 	return podVfolder+publicVcom;
	 }

	/**
	 * Media-type choice from the banner picker's dialog, forwarded so the picker can start the
	 * chosen source.
	 */
	@Override
	public void onClick(int which) {
		bannerPicker.handleTypeClicked(this, which);
	}

	@Override
	public void DeleteConfirmed(DialogFragment dialog) {
		MyMixPanel.newEvent("Delete Node").setLocation("Node Settings").addNodeToProps(node).queue(dialog.getActivity());
		// The tag set when the dialog was shown is node.getScid(), so the node is deleted by that
		// scid.
		String dialogsScid = dialog.getTag();
		Node.delete(dialogsScid);
		finish();
	}
	
	@Override
	public void DeleteCanceled(DialogFragment dialog) {}
	
	/**
	 * Handles the categories reply and the pod-creation result. Both carry a "success" boolean
	 * extra that defaults to false.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if(BMACTION_CATEGORIES.equals(action)){
		    	boolean success = intent.getBooleanExtra("success", false);
		    	if( success){
		    		
		    		String jsonResult = intent.getStringExtra("results");
		    		jsonToDictionary(jsonResult);
		    		populateCategories();
		    		// Sorted by name, so the spinner is alphabetical and its positions match
		    		// categoriesArray.
		    		Collections.sort(categories);
		    		categoriesArray = categories.toArray(new String[categories.size()]);
		    		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(EditNodeActivity.this, android.R.layout.simple_spinner_dropdown_item, categoriesArray);
		    		categorySpinner.setAdapter(spinnerArrayAdapter);
		    		// Enabled only after a successful reply. A failed reply leaves the spinner
		    		// disabled with no entries.
		    		categorySpinner.setEnabled(true);
		    		// ArrayAdapter.getPosition returns -1 when no entry is named "Other".
		    		int spinnerPosition = spinnerArrayAdapter.getPosition("Other"); //Set Default Pos To OTHER
		    		// The restored id comes first, then the node's current category, then the
		    		// "Other" default for a new pod. An id missing from dictionary looks up null
		    		// and lands on position 0.
		    		if(savedCategoryId==null){
			    		if(node!=null){
			    			categorySpinner.setSelection(getInitialSpinnerPos(dictionary.get(node.getCategoryId()))); //set to current category 
			    		}else{
			    			categorySpinner.setSelection(spinnerPosition); //set to default  
			    		}
		    		}else{
		    			categorySpinner.setSelection(getInitialSpinnerPos(dictionary.get(selectedCategoryId))); //set to previous category 
		    		}
		    		
		    	}
		    } else if(BMACTION_POD_SAVED.equals(action)) {
		    	boolean success = intent.getBooleanExtra("success", false);
		    	if(success) {
		    		// On success the new pod's home screen opens and this screen closes. Its
		    		// progress dialog goes with it.
		    		String podScid = intent.getStringExtra("pod_uuid");
		    		PodHomeScreenActivity.getLauncher(podScid).launch(EditNodeActivity.this);
                    finish();
		    	} else{
		    		// On failure the progress dialog is closed and an error is shown, while the
		    		// form stays open so the user can press accept again.
		    		DialogFragment frag = (DialogFragment) getFragmentManager().findFragmentByTag("create pod progress");
		    		if(frag != null){
		    			frag.dismiss();
		    		}
		    		AlertDialogFragment alert= AlertDialogFragment.newInstance(
		    				R.string.pod_creation_error, 
		    				R.string.network_error_title);
		    		alert.show(getFragmentManager(), "error tag");
		    	}
		    }
		  }

		  // Expects {"categories":[{"id":n,"name":s},...]}. On a JSON error the stack trace is
		  // printed and whatever entries were read before it stay in dictionary.
		  private void jsonToDictionary(String inJson){
		    	dictionary.clear();
		    	
		    	try {
					JSONObject jsonObj = JSONObjectInstrumentation.init(inJson);
					JSONArray cats = jsonObj.getJSONArray("categories");
					for (int i =0; i< cats.length(); i++){
						JSONObject item = cats.getJSONObject(i);
						dictionary.put(item.getInt("id"), item.getString("name"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
	};

    /**
     * On success: store the node, ask for its author, set visibility, fill the form, and for the
     * owner's pod load permissions whose arrival refreshes the list.
     */
    class NodeStoreListener implements Store.StoreListener<Node>{
        @Override
        public void requestSuccess(Node item) {
            node = item;

            nodeAuthorListener = new NodeAuthorStoreListener();
            UserStore.getInstance().request(node.getUserUuid(), UserStore.getInstance().getGetter(node.getUserUuid()), nodeAuthorListener);

            hideAppropriateViews();
            setData();
            // The owner sees the pod's members, so they are loaded with it.
            if (isLoggedUsersPod()) {
                PermissionsUtils.getPermissions(permissionsListener, node);
            }
            listener = null;
        }
        @Override
        public void requestFailed(int errorCode) {
        	listener = null;
            // The alert is set to dismiss its caller, closing this screen when the user dismisses
            // it.
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
            frag.setDismissesCaller(true);
            frag.show(getFragmentManager(), "error");
        }
    }

    /**
     * Only updatedPermissions acts; it redraws the rows after PermissionsUtils has refreshed the
     * node's permissions.
     */
    private final PermissionsUtils.UserPermissionsListener permissionsListener = new PermissionsUtils.UserPermissionsListener() {
        @Override
        public void requestSuccess(Map<String, String> errors) {}

        @Override
        public void requestFailed() {}

        @Override
        public void updatedPermissions() {
            adapter.notifyDataSetChanged();
        }
    };

    class NodeAuthorStoreListener implements Store.StoreListener<User> {
        @Override
        public void requestSuccess(User item) {
            nodeAuthor = item;
            nodeAuthorListener = null;
            // Redraws the list so row 0 shows the author's name, "Owner" label and picture.
            adapter.notifyDataSetChanged();
        }
        @Override
        public void requestFailed(int errorCode) {
            nodeAuthorListener = null;
        }
    }
    
    class UserStoreListener implements Store.StoreListener<User>{
        @Override
        public void requestSuccess(User item) {
            // setData runs again here because the node may have arrived first and been held back
            // by the missing user.
            loggedInUser = item;
            setData();
            userListener = null;
        }
        @Override
        public void requestFailed(int errorCode) {
            userListener = null;
        }
    }

    private boolean isLoggedUsersPod() {
        // Compares the node owner's uuid with the logged-in uuid. It is false while node is null,
        // which covers a new pod.
        return node == null ? false : node.getUserUuid().equals(PassportUser.getLoggedInUserUuid());
    }

    /**
     * The dialog cannot be cancelled and rotation is locked, so the screen stays in one
     * orientation until onPodPositiveClick or onPodNegativeClick unlocks it.
     */
    public void showUnfollowDialog() {
        DialogFragment dialog = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.POD_TYPE, node.getTitle());
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "UnfollowDialogFragment");
        disableRotation();
    }

    // the user callbacks are not used on this screen, only pods are unfollowed here
    @Override
    public void onUserPositiveClick(DialogFragment dialog) {

    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // Confirms the unfollow: the pod is unfollowed, the icon is mirrored back and the text
        // returns to "Follow".
        FollowUtils.followPod(node, false);
        flipImageView();
        followButtonText.setText("Follow");
        enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // Cancelled: the follow state is left unchanged, and only the text is set back to
        // "Following" before rotation is released.
        followButtonText.setText("Following");
        enableRotation();
    }

    // locks the current orientation while the unfollow dialog is showing
    private void disableRotation() {
        // Turns the current display rotation into the fixed orientation that matches it, e.g.
        // ROTATION_90 gives landscape and ROTATION_270 gives reverse landscape.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    private void enableRotation() {
        // UNSPECIFIED hands orientation back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // mirrors the follow icon horizontally
    private void flipImageView() {
        // The drawable must be a BitmapDrawable for this cast. Each call makes a new mirrored
        // bitmap, so two calls bring back the original direction.
        Bitmap src = ((BitmapDrawable)followButtonImage.getDrawable()).getBitmap();
        Bitmap dst;
        // Row-major 3x3 matrix that maps x to -x and keeps y, a horizontal mirror.
        float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
        Matrix matrix = new Matrix();
        Matrix matrixMirrorY = new Matrix();
        matrixMirrorY.setValues(mirrorY);
        matrix.postConcat(matrixMirrorY);
        dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        followButtonImage.setImageBitmap(dst);
    }

    /** Call this to setup an intent to launch an instance of this Activity.
     *
     */
    public static class ActivityLauncher {
        private final String scid;
        private final boolean isNew;

        public ActivityLauncher(String scid, boolean isNew){
            this.scid = scid;
            this.isNew = isNew;
        }

        public Intent getIntent() {
            // Uses the application context, so the intent can be built without an activity. launch
            // still starts it from the calling activity.
            Intent intent = new Intent(BaseApplication.getContext(), EditNodeActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(IS_NEW_EXTRA, isNew);
            return intent;
        }

        public void launch(Activity launchingActivity) {
            launchingActivity.startActivity(getIntent());
        }
    }
    
    private BroadcastReceiver fileDownloadListener = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if("file_downloaded".equals(action)){
		    	 // Dismisses the progress dialog tagged "downloading" if it is showing. It does
		    	 // nothing when none is found.
		    	 ProgressSpinnerDialogFragment spinner = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("downloading");
		    	 if(spinner != null)
				        spinner.dismiss();
		    }
		  }
	};
}
