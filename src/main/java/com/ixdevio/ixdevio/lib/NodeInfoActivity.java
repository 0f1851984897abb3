/*
 * Shows the detail screen for one node, identified by the scid that ActivityLauncher puts in the
 * start intent. onCreate and onResume request the node from NodeStore and the logged-in user from
 * UserStore. Each listener stores its result and calls setData, which fills the views only once
 * both are non-null, so whichever response arrives last populates the screen; the node listener
 * first runs hideAppropriateViews to hide rows and buttons by node type. For pods, setData queues
 * a categories request tagged with BMACTION_CATEGORIES, which mMessageReceiver handles.
 * Unfollowing goes through UnfollowDialogFragment callbacks, with rotation locked while the dialog
 * is up.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.getters.FileLauncher;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ByteSizeConverter;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeInfoActivity extends ActivityBasedIxdevioActivity implements UnfollowDialogFragment.UnfollowDialogFragmentListener {

    /**
     * Extra key shared by ActivityLauncher.getIntent and onCreate; both sides read this one
     * constant, so the scid survives the hand-off.
     */
    private static final String SCID_EXTRA = "scid_extra";
    private String scid;
    /**
     * Stays null until NodeStoreListener succeeds; setData does nothing while it is null.
     */
    private Node node = null;
    /**
     * Set to null by the listener itself once a response, success or failure, has arrived.
     */
    private NodeStoreListener nodeListener = null;
    private User loggedInUser = null;
    private UserStoreListener userListener = null;

    private View actionButtons, inviteButton, shareLinkButton, shareFileButton, openInButton, reportButton, followButton;
    private ImageView followButtonImage;
    private TextView followButtonText;
    private ImageView bannerImage;
    private View descriptionLayout;
    private TextView nodeTitle;
    private TextView nodeDescription;
    private View categoryLayout;
    private TextView category;
    private View folderTypeWidget, infoLayout;
    private TextView folderTypeInfo;
    private View addedLayout;
    private TextView addedUsername, addedDate;
    private View modifiedLayout;
    private TextView modifiedUsername, modifiedDate;
    private View sourceLayout;
    private TextView sourceUrl;
    private View itemLayout;
    private TextView itemCount;
    private View filenameLayout;
    private TextView filenameValue;
    private View sizeLayout;
    private TextView sizeValue;

    /**
     * Category id to category name, filled by jsonToDictionary; entries pile up across broadcasts,
     * and a repeated id overwrites the earlier name.
     */
    private HashMap<Integer, String> dictionary = new HashMap<>();
    /**
     * Handed to ApiWrapperFactory.getPodCategoriesRequest in setData and also registered as the
     * filter action in onResume, so both uses must stay this one value.
     */
    private static final String BMACTION_CATEGORIES = "com.ixdevio.got_some_cats";

    /**
     * Callers chain setPodScid and then launch or launchForResult on the returned builder.
     */
    public static ActivityLauncher getLauncher(){
        return new ActivityLauncher();
    }

    /**
     * Must be started through the ActivityLauncher, which passes the node's scid in the intent.
     * Without intent extras this throws an IllegalAccessError.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);

        //check that activity was created properly
        if(getIntent().getExtras() == null){
            // Only a missing extras bundle is rejected; a bundle without SCID_EXTRA passes this
            // check and leaves scid null.
            throw new IllegalAccessError("Use the launcher luke");
        }

        //get scid and display
        scid = getIntent().getStringExtra(SCID_EXTRA);
        // The layout must be inflated before initializeViews, because every findViewById there
        // reads from it.
        setContentView(R.layout.activity_node_info);
        initializeViews();

        //get node and user data
        nodeListener = new NodeStoreListener();
        // The response reaches nodeListener, whose success path runs hideAppropriateViews and then
        // setData.
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), nodeListener);
        userListener = new UserStoreListener();
        // Fetches the logged-in user, whose community setData needs through getRadioSetToUse.
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);

    }

    /**
     * Expects an object holding a "categories" array of objects with "id" and "name", e.g.
     * {"categories":[{"id":3,"name":"Science"}]} puts 3 -> "Science" into dictionary.
     */
    private void jsonToDictionary(String inJson){
        JSONObject jObject, tempObject;
        JSONArray cats;
        String name;
        int id;

        try {
            jObject = new JSONObject(inJson);
            cats = jObject.getJSONArray("categories");
            for(int i = 0; i < cats.length(); i++){
                tempObject = cats.getJSONObject(i);
                id = tempObject.getInt("id");
                name = tempObject.getString("name");
                dictionary.put(id, name);
            }
        } catch (JSONException j){
            // Parsing stops at the first malformed entry; entries already put stay in dictionary
            // and the exception is not rethrown.
            j.printStackTrace();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Receivers are registered here and unregistered in onPause, so broadcasts are handled
        // only while the activity is in the foreground; the register and unregister pairs must
        // stay balanced.
        IntentFilter bmReceviers = new IntentFilter();
        bmReceviers.addAction(BMACTION_CATEGORIES);
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(mMessageReceiver, bmReceviers);

        IntentFilter dlReceviers = new IntentFilter();
        dlReceviers.addAction("file_downloaded");
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).registerReceiver(fileDownloadListener, dlReceviers);

        //reregister nodeListener
        nodeListener = new NodeStoreListener();
        // onCreate and onResume both run on first start, so each store is asked twice then; every
        // later return to the foreground re-fetches both and reruns setData with the fresh data.
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), nodeListener);
        userListener = new UserStoreListener();
        UserStore.getInstance().request(PassportUser.getLoggedInUserUuid(), UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()), userListener);
    }

    @Override
    protected void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(fileDownloadListener);
    }


    /**
     * Dismisses the dialog tagged "downloading" when a "file_downloaded" broadcast arrives.
     */
    private BroadcastReceiver fileDownloadListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("file_downloaded".equals(action)){
                // The tag lookup returns null when no such dialog is showing, so the cast and
                // dismiss run only when one is present.
                if(getFragmentManager().findFragmentByTag("downloading") != null){
                    ((ProgressSpinnerDialogFragment)getFragmentManager().findFragmentByTag("downloading")).dismiss();
                }
            }
        }
    };

    /**
     * Handles the categories result: resolves the node's category name, shows it, and makes the
     * label open the list for that category.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BMACTION_CATEGORIES.equals(action)){
                // A missing "success" extra counts as false, and then nothing on screen changes.
                boolean success = intent.getBooleanExtra("success", false);
                if(success){
                    String jsonResult = intent.getStringExtra("results");
                    jsonToDictionary(jsonResult);
                    final String categoryName;
                    // node is already set here, because the request that produces this broadcast
                    // is queued from setData only after node is non-null.
                    if(dictionary.containsKey(node.getCategoryId())){
                        categoryName = dictionary.get(node.getCategoryId());
                    } else {
                        // A category id not found in the results is shown with the label "Other".
                        categoryName = "Other";
                    }
                    category.setText(categoryName);

                    // A second pass over the same JSON finds the url of the category whose id
                    // matches and the url of the category named "Other". E.g. categoryId 7 with no
                    // item of id 7 falls back to the "Other" url; with neither, apiBase stays the
                    // empty string.
                    String apiBase = "";
                    String otherApiBase = "";
                    JSONObject jObject;
                    JSONObject item;
                    JSONArray cats;
                    try {
                        jObject = new JSONObject(jsonResult);
                        cats = jObject.getJSONArray("categories");
                        for(int i = 0; i < cats.length(); i++){
                            item  = cats.getJSONObject(i);
                            // If several items share the id, the last one's url wins.
                            if(item.getInt("id") == node.getCategoryId()){
                                apiBase  = item.getString("url");
                            }
                            if(item.getString("name").equals("Other")){
                                otherApiBase = item.getString("url");
                            }
                        }
                        if(apiBase.isEmpty()){
                            apiBase = otherApiBase;
                        }
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                    // Copied into a final local so the anonymous click listener below can capture
                    // it.
                    final String apiBaseFinal = apiBase;

                    category.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the collection list for that category url, titled with the
                            // resolved category name.
                            PodListActivityCollections.getLauncher(apiBaseFinal).setTitle(categoryName).launch(NodeInfoActivity.this);
                        }
                    });
                }
            }  else if("file_downloaded".equals(action)){
                if(getFragmentManager().findFragmentByTag("downloading") != null){
                    ((ProgressSpinnerDialogFragment)getFragmentManager().findFragmentByTag("downloading")).dismiss();
                }
            }
        }
    };

    //setup views
    private void initializeViews(){
        // Caches every view the screen updates; must run after setContentView.
        actionButtons = findViewById(R.id.action_buttons);
        inviteButton = findViewById(R.id.invite_button_layout);
        shareLinkButton = findViewById(R.id.share_link_button_layout);
        shareFileButton = findViewById(R.id.share_file_button_layout);
        openInButton = findViewById(R.id.open_in_button_layout);
        reportButton = findViewById(R.id.report_button_layout);
        followButton = findViewById(R.id.follow_button_layout);
        followButtonImage = (ImageView) findViewById(R.id.follow_image);
        followButtonText = (TextView) findViewById(R.id.follow_text);

        // Each tappable view dims to half opacity while touched.
        ViewTouchFader.fadeViewOnTouch(inviteButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(shareLinkButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(shareFileButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(openInButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(reportButton, 0.5f);
        ViewTouchFader.fadeViewOnTouch(followButton, 0.5f);

        bannerImage = (ImageView)findViewById(R.id.banner);
        descriptionLayout = findViewById(R.id.description_layout);
        nodeTitle = (TextView)findViewById(R.id.node_title);
        nodeDescription = (TextView)findViewById(R.id.node_description);
        categoryLayout = findViewById(R.id.category_layout);
        category = (TextView)findViewById(R.id.category);
        ViewTouchFader.fadeViewOnTouch(category, 0.5f);
        folderTypeWidget = findViewById(R.id.folder_type_widget);
        folderTypeInfo = (TextView)findViewById(R.id.folder_type_info);
        infoLayout = findViewById(R.id.info_layout);
        addedLayout = findViewById(R.id.added_layout);
        addedUsername = (TextView)findViewById(R.id.added_username);
        ViewTouchFader.fadeViewOnTouch(addedUsername, 0.5f);
        addedDate = (TextView)findViewById(R.id.added_date);

        modifiedLayout= findViewById(R.id.modified_layout);
        modifiedUsername = (TextView)findViewById(R.id.modified_username);
        ViewTouchFader.fadeViewOnTouch(modifiedUsername, 0.5f);
        modifiedDate = (TextView)findViewById(R.id.modified_date);
        sourceLayout = findViewById(R.id.source_layout);
        sourceUrl = (TextView)findViewById(R.id.source_url);
        ViewTouchFader.fadeViewOnTouch(sourceUrl, 0.5f);
        itemLayout = findViewById(R.id.items_layout);
        itemCount = (TextView)findViewById(R.id.item_count);
        filenameLayout = findViewById(R.id.filename_layout);
        filenameValue = (TextView)findViewById(R.id.filename_value);
        sizeLayout = findViewById(R.id.size_layout);
        sizeValue = (TextView) findViewById(R.id.size_value);
    }

    /**
     * invite and item count are hidden for every node type; each case then hides the rows and
     * buttons that do not apply to that type. The method only ever hides views, so a view hidden
     * by an earlier call stays hidden. A type matching no case gets only the first two hides.
     */
    private void hideAppropriateViews(){
        inviteButton.setVisibility(View.GONE);
        itemLayout.setVisibility(View.GONE);
        switch(node.getType()){
            // Pods keep the follow button, the category row and the folder type widget.
            case Node.POD_TYPE:
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                reportButton.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.FOLDER_TYPE:
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                reportButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.PHOTO_TYPE:
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.VIDEO_TYPE:
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                // A video with a subtype is opened as a link, so it keeps the source row and loses
                // share file and size; a plain video is the reverse.
                if(node.getSubtype() != Node.NO_SUBTYPE){
                    shareFileButton.setVisibility(View.GONE);
                    sizeLayout.setVisibility(View.GONE);
                } else {
                    sourceLayout.setVisibility(View.GONE);
                }
                break;
            case Node.AUDIO_TYPE:
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.PDF_TYPE:
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.FILE_TYPE:
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                break;
            case Node.FEED_TYPE:
                shareFileButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            case Node.LINK_TYPE:
                shareFileButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
            // Unknown nodes lose nearly every optional row; the report button is still shown.
            case Node.UNKNOWN_TYPE:
                shareFileButton.setVisibility(View.GONE);
                openInButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                folderTypeWidget.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                break;
        }

    }

    //handle button onclicks
    private void openLink(){
        // Hands the content url to any app that can view it.
        String url = node.getAbsoluteContentUrl();
        Uri uri = Uri.parse(url);
        Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(newIntent);
    }

    private void openFile(){
        String url = node.getAbsoluteContentUrl();
        // The boolean passed to FileLauncher is the only argument that differs between openFile
        // and shareFile.
        new FileLauncher(NodeInfoActivity.this, url, false, node.getOriginalFilename(), node.getTitle()).execute();
    }

    private void shareFile(){
        String url = node.getAbsoluteContentUrl();
        new FileLauncher(NodeInfoActivity.this, url, true, node.getOriginalFilename(), node.getTitle()).execute();
    }

    /**
     * Parses a timestamp such as yyyy-MM-ddTHH:mm:ss followed by an RFC 822 zone offset like
     * -0800, and renders it as abbreviated month, day, year and 12-hour time with AM/PM in the
     * device's default zone.
     */
    private String formatDate(String dateString){
        SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        SimpleDateFormat finalDateFormatter = new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.ENGLISH);
        Date date;
        String formattedDate = null;
        try {
            date = timeStampFormatter.parse(dateString);
            formattedDate = finalDateFormatter.format(date);
        } catch(ParseException e){}
        // Stays null when parsing fails, so the date view is then set to null text.
        return formattedDate;
    }

    /**
     * Both store listeners call this; the first response finds the other value still null and does
     * nothing, the second fills the whole screen.
     */
    private void setData(){
        if(loggedInUser != null && node != null){
            //Set title
            setTitle(getString(node.getDisplayText(true)) + " " + getString(R.string.info));

            //action bar buttons
            //onClick's
            shareLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Constructing NodeSharer starts the share; the object is not kept.
                    new NodeSharer(node.getScid(), NodeInfoActivity.this);
                }
            });
            shareFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareFile();
                }
            });

            openInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dispatch matches hideAppropriateViews: a video with a subtype and feed
                    // or link nodes open as links, file-like types open through FileLauncher. Pods
                    // and folders have no case, but their open-in button is hidden.
                    switch (node.getType()) {
                        case Node.PHOTO_TYPE:
                            openFile();
                            break;
                        case Node.VIDEO_TYPE:
                            if (node.getSubtype() == Node.NO_SUBTYPE) {
                                openFile();
                            } else {
                                openLink();
                            }
                            break;
                        case Node.AUDIO_TYPE:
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
                        case Node.LINK_TYPE:
                            openLink();
                            break;
                        case Node.UNKNOWN_TYPE:
                            break;
                    }

                }
            });

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportActivity.getLauncher()
                            .setNodeScid(node.getScid())
                            .setReportType("content_report")
                            .launch(NodeInfoActivity.this);
                }
            });

            // The follow button is set up only for pods, and only while it is still visible after
            // hideAppropriateViews.
            if(node.getType() == Node.POD_TYPE && followButton.getVisibility() == View.VISIBLE) {
                FollowAPI api = new FollowAPI(this);
                // FollowAPI fills the follow image and label for this scid.
                api.getUsersFollowingNonToggleLayout(scid, followButtonImage, followButtonText);
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Follow state is read back from the label text, so the literals "Follow"
                        // and "Following" here must agree with those set in onPodPositiveClick and
                        // onPodNegativeClick.
                        if (followButtonText.getText().equals("Follow")) {
                            FollowUtils.followPod(node, true);
                            // Mirroring the icon is how the button shows the state change.
                            flipImageView();
                            followButtonText.setText("Following");
                        } else {
                            // Any other label asks for confirmation; the actual unfollow happens
                            // in onPodPositiveClick.
                            showUnfollowDialog();
                        }
                    }
                });
            }


            //data
            //banner image and title
            ViewTreeObserver viewTreeObserver = bannerImage.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (bannerImage.getWidth() != 0) {
                        bannerImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        String url = null;
                        // Photos use their own content url as the banner; every other type uses
                        // the node's image url, both built as a full image sized to the banner
                        // view.
                        if (node.getType() == Node.PHOTO_TYPE) {
                            if(node.getAbsoluteContentUrl() != null && !node.getAbsoluteContentUrl().isEmpty()) {
                                url = ImageUrlBuilder.makeBuilder(node.getAbsoluteContentUrl())
                                        .setImageFull(true)
                                        .setImageSizePixels(bannerImage.getWidth(), bannerImage.getHeight())
                                        .build();
                            }
                        } else {
                            if(node.getAbsoluteImageUrl() != null && !node.getAbsoluteImageUrl().isEmpty()) {
                                url = ImageUrlBuilder.makeBuilder(node.getAbsoluteImageUrl())
                                        .setImageFull(true)
                                        .setImageSizePixels(bannerImage.getWidth(), bannerImage.getHeight())
                                        .build();
                            }
                        }
                        // Without a usable url the default banner drawable is shown instead.
                        if (url != null && !url.isEmpty()) {
                            Picasso.with(bannerImage.getContext()).load(url).placeholder(R.drawable.background_banner).resize(bannerImage.getWidth(), bannerImage.getHeight()).centerCrop().into(bannerImage);
                        } else {
                            bannerImage.setImageResource(R.drawable.background_banner);
                        }
                    }
                }
            });

            //pod title and description
            if (!node.getTitle().isEmpty()) {
                nodeTitle.setText(node.getTitle());
            } else {
                nodeTitle.setVisibility(View.GONE);
            }

            if (!node.getSummary().isEmpty()) {
                nodeDescription.setText(node.getSummary());
            } else {
                nodeDescription.setVisibility(View.GONE);
            }

            // Non-pod nodes with neither title nor summary lose the whole description block; pods
            // keep it.
            if (node.getType() != Node.POD_TYPE && node.getTitle().isEmpty() && node.getSummary().isEmpty()){
                descriptionLayout.setVisibility(View.GONE);
            }

            //category
            if(node.getType() == Node.POD_TYPE) {
                // Queued on the shared Volley queue, tagged with BMACTION_CATEGORIES, the action
                // mMessageReceiver listens for.
                IxdevioJsonObjectRequest request = ApiWrapperFactory.getPodCategoriesRequest(BMACTION_CATEGORIES);
                VolleyBall.getInstance().getQueue().add(request);
            }
            //folder type
            Resources res = getResources();
            // NORMAL, ADD and SUBMIT each pick a string array. Any other add mode leaves
            // folderType at 0, which is not a valid resource id, so getStringArray throws.
            int folderType = 0;
            if("NORMAL".equals(node.getAddMode())){
                folderType = R.array.ftRegular;
            } else if("ADD".equals(node.getAddMode())) {
                folderType = R.array.ftBB;
            } else if("SUBMIT".equals(node.getAddMode())){
                folderType = R.array.ftHomework;
            }
            String[] folderTypes = res.getStringArray(folderType);
            // getRadioSetToUse returns 0 to 3, so every folder type array needs at least four
            // entries.
            String longString = folderTypes[getRadioSetToUse()];
            // Drops the text from the last "<br>" on, e.g. "A<br>B<br>C" becomes "A<br>B"; an
            // entry with no "<br>" gives index -1 and substring throws. The rest is rendered as
            // HTML.
            int lastBrIndex = longString.lastIndexOf("<br>");
            String rightString = longString.substring(0, lastBrIndex);
            folderTypeInfo.setText(Html.fromHtml(rightString), TextView.BufferType.SPANNABLE);
            //added
            addedUsername.setText(node.getCreatedByUserDisplayName());
            addedUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent launch = new Intent(NodeInfoActivity.this, UserProfileActivity.class);
                    launch.putExtra("uuid", node.getCreatedByUserUuid());
                    NodeInfoActivity.this.startActivity(launch);
                }
            });
            // formatDate may return null, which leaves the date view empty.
            addedDate.setText(formatDate(node.getCreated()));
            //modified
            modifiedUsername.setText(node.getLastModifiedByUserDisplayName());
            modifiedUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent launch = new Intent(NodeInfoActivity.this, UserProfileActivity.class);
                    launch.putExtra("uuid", node.getLastModifiedByUserUuid());
                    NodeInfoActivity.this.startActivity(launch);
                }
            });
            modifiedDate.setText(formatDate(node.getLastModified()));
            //source
            sourceUrl.setText(node.getAbsoluteContentUrl());
            sourceUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = node.getAbsoluteContentUrl();
                    Uri uri = Uri.parse(url);
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
                    sourceUrl.getContext().startActivity(newIntent);
                }
            });
            //filename
            if(node.getOriginalFilename().isEmpty()){
                filenameLayout.setVisibility(View.GONE);
            } else {
                filenameValue.setText(node.getOriginalFilename());
            }
            //size
            sizeValue.setText(ByteSizeConverter.getFileSizeString(node.getFileSize()));

        }
    }

    /**
     * Picks the folder type text index: 2 for folders and 0 otherwise, plus 1 when the user's
     * community is known and not public. E.g. a folder in a non-public community gives 3, a pod in
     * a public one 0; an unknown user or community counts as public.
     */
    private int getRadioSetToUse(){

        int publicVcom = 0;
        int podVfolder = 0;

        if(node.getType() == Node.FOLDER_TYPE){
            podVfolder = 2;
        }

        if(loggedInUser != null && loggedInUser.getCommunity() != null && !loggedInUser.getCommunity().isPublicIxdevio()){
            publicVcom = 1;
        }

        return podVfolder + publicVcom;

    }

    /**
     * The dialog cannot be cancelled, so it closes through one of its buttons; rotation stays
     * locked until onPodPositiveClick or onPodNegativeClick calls enableRotation.
     */
    public void showUnfollowDialog(){
        DialogFragment dialog = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.POD_TYPE, node.getTitle());
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "UnfollowDialogFragment");
        // A rotation would recreate the activity while the dialog is showing, so the current
        // orientation is pinned.
        disableRotation();
    }

    /**
     * Empty response to users unfollow dialog choice.
     */
    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
        // empty for this
    }

    /**
     * Empty response to users unfollow dialog choice.
     */
    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
        // empty for this
    }

    /**
     * When user confirms the decision to unfollow a node, unfollows it and updates the UI.
     */
    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // Unfollows the pod, mirrors the icon back and resets the label so the next tap follows
        // again.
        FollowUtils.followPod(node, false);
        flipImageView();
        followButtonText.setText("Follow");
        enableRotation();
    }

    /**
     * When user rejects the decision to unfollow the node, the view's text stays "Following".
     */
    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // Only the label is restored; the icon and follow state are unchanged.
        followButtonText.setText("Following");
        enableRotation();
    }

    /**
     * Locks the screen to the current rotation setting.
     */
    private void disableRotation(){
        // Stop the screen orientation from changing during an event
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            // Each current rotation maps to the fixed orientation that keeps the screen exactly as
            // it is.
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
        }
    }

    /**
     * Re-enables rotation by resetting the requested orientation.
     */
    private void enableRotation(){
        // Lets the system choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    /**
     * Make the follow/following button image a mirror image of itself.
     */
    private void flipImageView(){
        // Assumes the image holds a BitmapDrawable; the cast fails for any other drawable.
        // Flipping twice restores the original image.
        Bitmap src = ((BitmapDrawable)followButtonImage.getDrawable()).getBitmap();
        Matrix matrix = new Matrix();
        // A scale of -1 on x mirrors the bitmap around its vertical axis; createBitmap applies it
        // with filtering.
        matrix.preScale(-1.0f, 1.0f); // flips bitmap horizontally
        Bitmap srcFlipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        followButtonImage.setImageBitmap(srcFlipped);
    }



    /**
     * On success stores the node, hides the views that do not apply to its type, then tries to
     * fill the screen. On failure only the reference is cleared, so the screen stays unfilled.
     */
    class NodeStoreListener implements Store.StoreListener<Node>{
        @Override
        public void requestSuccess(Node item) {
            node = item;
            hideAppropriateViews();
            setData();
            nodeListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            nodeListener = null;
        }
    }
    /**
     * Stores the logged-in user and tries to fill the screen; on failure the screen waits on a
     * later request.
     */
    class UserStoreListener implements Store.StoreListener<User>{
        @Override
        public void requestSuccess(User item) {
            loggedInUser = item;
            setData();
            userListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            userListener = null;
        }
    }

    /**
     * Builds the start intent for this activity; scid defaults to an empty string, so an intent
     * built without setPodScid still carries the extra and passes the check in onCreate.
     */
    public static class ActivityLauncher {

        private String scid = "";

        /**
         * Private, so instances come only from getLauncher.
         */
        private ActivityLauncher(){}

        public ActivityLauncher setPodScid(String value){
            scid = value;
            return this;
        }

        public Intent getIntent(){
            Intent intent = new Intent(BaseApplication.getContext(), NodeInfoActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            return intent;
        }

        /**
         * Starts the activity so the caller's onActivityResult receives requestCode.
         */
        public void launchForResult(Activity launchingActivity, int requestCode){
            launchingActivity.startActivityForResult(getIntent(), requestCode);
        }

        public void launch(Activity launchingActivity){
            launchingActivity.startActivity(getIntent());
        }
    }
}
