/*
 * Runs the screen for creating a pod or editing an existing one: title, description, category and
 * banner image, plus public state and deletion for existing pods. ActivityLauncher builds the
 * intent extras that pick the mode. onCreate requests the category list and, when editing, the pod
 * node; its setContentView call triggers onContentChanged, which wires up the header and views.
 * Every network result comes back as a local broadcast handled by mMessageReceiver, which is
 * registered only between onResume and onPause. Saving may delete the thumbnail first and then
 * sends a multipart POST or PUT, while the public toggle sends its own PUT through the
 * confirmation dialog callbacks.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.getters.MultipartRequest;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaType;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.ThumbPickerView;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of four dialogs, and their callbacks are defined further
 * down. The delete dialog is shown with the pod's scid as its fragment tag, so DeleteConfirmed can
 * read the id back from the dialog.
 */
public class EditPodActivity extends ActivityBasedIxdevioActivity implements DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener, ChooseMediaDialogListener, MakePrivateDialogFragment.MakePrivateDialogFragmentListener, MakePublicDialogFragment.MakePublicDialogFragmentListener {
    /**
     * Local broadcast actions. The two save actions are sent by this class's own request
     * listeners, and the categories action is given to the category request. All three are
     * received by mMessageReceiver.
     */
    private static final String BMACTION_SAVE_FINISHED = "com.ixdevio.pod_saved";
    private static final String BMACTION_ISPUBLIC_SAVE_FINISHED = "com.ixdevio.public_saved";
    private static final String BMACTION_CATEGORIES = "com.ixdevio.got_some_cats";
    /**
     * Intent extra keys written by ActivityLauncher.getIntent; onCreate reads the new-pod flag and
     * the scid.
     */
    private static final String IS_NEW_EXTRA = "is_new_extra";
    private static final String SCID_EXTRA = "scid_extra";
    private static final String MEDIA_TYPE_EXTRA = "is_media_extra";
    /**
     * Bundle key that carries a chosen but unsaved banner path across activity recreation.
     */
    private static final String SAVED_BANNER_PATH_KEY = "saved_banner_path";

    private ToggleButton publicButton;
    /**
     * Mirrors the pod's public state. The dialog callbacks flip it before the request is sent, and
     * the receiver flips it back if that request fails.
     */
    private boolean isPublic = false;
    private EditText titleView;
    private EditText decriptionView;
    private ImageView imageView;
    private TextView deleteButton;
    private TextView clickPrompt;
    private Spinner spinner;
    private int currentContentView = -1;
    private boolean isNewPod;
    private String scid;
    /**
     * String resource picked in onCreate from isNewPod and applied as the title in
     * onContentChanged.
     */
    private int titleID;
    /**
     * Stays null for a new pod and until NodeStoreListener succeeds. The categories branch of the
     * receiver checks it to choose between the pod's own category and "Other".
     */
    private Node podNode = null;
    /**
     * Set when the node request starts and cleared in both NodeStoreListener callbacks.
     */
    private NodeStoreListener listener = null;
    private ThumbPickerView.BannerPicker bannerPicker = null;
    /**
     * Restored in onCreate and handed to the banner picker by setupViews for a new pod or by
     * setData for an existing one. It is empty when nothing was saved.
     */
    private String savedBannerPath = "";
    /**
     * Maps category id to category name, filled from the categories response.
     */
    private HashMap<Integer, String> dictionary = new HashMap<>();
    private ArrayList<String> categories = new ArrayList<>();
    /**
     * Backs the spinner adapter and is null until the categories arrive. getInitialSpinnerPos
     * needs it to be non-null, and setcategoryId skips its work while it is null.
     */
    private String[] categoriesArray = null;
    /**
     * -1 means no category has been chosen, and makePutRequest then leaves category_id out of the
     * body.
     */
    private int selectedCategoryId = -1;

    public static ActivityLauncher getLauncher() {
        return new ActivityLauncher();
    }

    /**
     * Its defaults describe a new pod; setPodScid switches to edit mode. For example,
     * getLauncher().setPodScid(id).launch(a) starts the screen with IS_NEW_EXTRA false and
     * SCID_EXTRA set to id.
     */
    public static class ActivityLauncher {
        private String scid = "";
        private boolean isNewPod = true;
        private MediaType.Type mediaType = null;


        private ActivityLauncher() {

        }

        public ActivityLauncher setPodScid(String value) {
            scid = value;
            isNewPod = false;
            return this;
        }

        public ActivityLauncher setMediaType(MediaType.Type value) {
            mediaType = value;
            return this;
        }

        /**
         * All three extras are always put, so an intent built here has non-null extras and passes
         * the check in onCreate. mediaType may be null.
         */
        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), EditPodActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(IS_NEW_EXTRA, isNewPod);
            intent.putExtra(MEDIA_TYPE_EXTRA, mediaType);
            return intent;
        }

        public void launchForResult(Activity launchingActivity, int requestCode) {
            launchingActivity.startActivityForResult(getIntent(), requestCode);
        }

        public void launch(Activity launchingActivity) {
            launchingActivity.startActivity(getIntent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the value is already in place during the base
        // class's creation steps.
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        // Any intent that carries no extras at all is rejected with an error, so callers must go
        // through ActivityLauncher.
        if (getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }
        // The reply is read by mMessageReceiver, which is registered in onResume. The spinner it
        // fills is bound in setupViews, which runs from the setContentView call below.
        getCategories();
        isNewPod = getIntent().getBooleanExtra(IS_NEW_EXTRA, true);
        scid = getIntent().getStringExtra(SCID_EXTRA);
        if (savedInstanceState != null) {
            savedBannerPath = savedInstanceState.getString(SAVED_BANNER_PATH_KEY);
        }
        titleID = isNewPod ? R.string.create_pod_title : R.string.edit_pod_title;
        // setContentView triggers onContentChanged, so the views are bound before the node request
        // below can call setData.
        setContentView(R.layout.activity_edit_pod);
        if (!isNewPod) {
            listener = new NodeStoreListener();
            // The result arrives in NodeStoreListener, which fills the form through setData.
            NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        setTitle(titleID);
        setupHeader();
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("publishedButtonState", isPublic);
        // Takes the picker's current path, if a picker exists, so a banner picked but not yet
        // saved survives recreation.
        if (bannerPicker != null) {
            savedBannerPath = bannerPicker.getThumbPath();
        }
        savedInstanceState.putString(SAVED_BANNER_PATH_KEY, savedBannerPath);
    }

    // Our handler for received Intents.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BMACTION_CATEGORIES.equals(action)) {
                // On success the names are appended, sorted and wrapped in an adapter, and the
                // spinner is enabled. For example, {3:"Music", 7:"Other"} gives ["Music","Other"],
                // and a new pod starts on "Other" at position 1.
                if (intent.getBooleanExtra("success", false)) {
                    String jsonResult = intent.getStringExtra("results");
                    jsonToDictionary(jsonResult);
                    populateCategories();
                    Collections.sort(categories);
                    categoriesArray = categories.toArray(new String[categories.size()]);
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(EditPodActivity.this, android.R.layout.simple_spinner_dropdown_item, categoriesArray);
                    spinner.setAdapter(spinnerArrayAdapter);
                    spinner.setEnabled(true);
                    int spinnerPosition = spinnerArrayAdapter.getPosition("Other");

                    // If the node has already loaded, its category is selected here. If the node
                    // arrives later, setData makes the selection instead, because categoriesArray
                    // is set by then.
                    if (podNode != null) {
                        spinner.setSelection(getInitialSpinnerPos(dictionary.get(podNode.getCategoryId())));
                    } else {
                        spinner.setSelection(spinnerPosition);
                    }
                }
            } else if (BMACTION_ISPUBLIC_SAVE_FINISHED.equals(action)) {
                // On failure the optimistic flip is reversed. The toggle is checked when the pod
                // is not public: a public pod has isPublic true and an unchecked toggle, a failed
                // make-private request sets isPublic back to true, and the toggle is unchecked
                // again.
                if (intent.getBooleanExtra("success", false) == false) {
                    AlertDialogFragment alert = AlertDialogFragment.newInstance(
                            R.string.pod_save_error, R.string.network_error_title);
                    alert.show(getFragmentManager(), "error tag");
                    isPublic = !isPublic;
                    publicButton.setChecked(isPublic ? false : true);
                }
                else{
                    publicButton.setChecked(isPublic ? false : true);
                }
                // Re-enabled in both outcomes, undoing the disable done in the positive-click
                // callbacks.
                publicButton.setEnabled(true);
            } else if ("com.ixdevio.collection_updated".equals(action)) {
                dismissSpinners();
                finish();

            } else {
                // Only BMACTION_SAVE_FINISHED sets the message and the uuid. For any other action
                // the message resource stays 0 and the uuid stays null.
                int errorMessgeResID = 0;
                String uuid = null;
                if (BMACTION_SAVE_FINISHED.equals(action)) {
                    errorMessgeResID = R.string.pod_save_error;
                    uuid = intent.getStringExtra("pod_uuid");
                }
                // A failed save dismisses the progress dialog and shows an alert. A successful
                // save only sets the result and asks for a collection refresh, so the progress
                // dialog stays up until collection_updated arrives.
                if (intent.getBooleanExtra("success", false) == false) {
                    dismissSpinners();
                    AlertDialogFragment alert = AlertDialogFragment.newInstance(
                            errorMessgeResID, R.string.network_error_title);
                    alert.show(getFragmentManager(), "error tag");
                } else {
                    Intent returnIntent = new Intent();
                    if (uuid != null) {
                        returnIntent.putExtra("pod_uuid", uuid);
                    }
                    EditPodActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                    IxdevioCollectionsStore.getInstance().refreshCollection("putithere");
                }
            }
        }

        private void dismissSpinners() {
            // Looks the dialog up by the tag savePod used, and does nothing if it is no longer
            // shown.
            ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("create pod progress");
            if(frag != null) {
                frag.dismiss();
            }
        }

        // Expects {"categories":[{"id":…,"name":…}, …]}. A repeated id overwrites its earlier
        // name. A parse error stops the loop, and the entries already added are kept.
        private void jsonToDictionary(String inJson) {
            try {
                JSONObject root = new JSONObject(inJson);
                JSONArray cats = root.getJSONArray("categories");
                for (int i = 0; i < cats.length(); i++) {
                    JSONObject item = cats.getJSONObject(i);
                    dictionary.put(item.getInt("id"), item.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so broadcasts sent while paused never reach this screen.
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(BMACTION_SAVE_FINISHED);
        messageFilter.addAction(BMACTION_ISPUBLIC_SAVE_FINISHED);
        messageFilter.addAction(BMACTION_CATEGORIES);
        messageFilter.addAction("com.ixdevio.collection_updated");
        LocalBroadcastManager.getInstance(BaseApplication.getContext())
                .registerReceiver(mMessageReceiver, messageFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void setContentView(int layoutResID) {
        currentContentView = layoutResID;
        super.setContentView(layoutResID);
    }

    private void setupHeader() {
        HeaderBarView hb = getHeaderBar();
        hb.addViewToLeft(HeaderBarView.makeCancelButton(this));
        View acceptButton = HeaderBarView.makeAcceptButton(this);
        // Validates the title before saving. The alert dialog is built on every click but only
        // shown when validation fails.
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog ad = new AlertDialog.Builder(EditPodActivity.this).create();
                ad.setCancelable(false);
                ad.setTitle(getResources().getString((R.string.error_more_creative)));
                ad.setButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Titles shorter than three characters are rejected, so "ab" fails and "abc"
                // passes.
                if (titleView.getText().length() < 3) {
                    ad.setMessage(getResources().getString(R.string.error_pod_name_1));
                    ad.show();
                } else if ("New Pod".equalsIgnoreCase(titleView.getText().toString()) || "NewPod".equalsIgnoreCase(titleView.getText().toString()) || "My First Pod".equalsIgnoreCase(titleView.getText().toString()) || "MyFirstPod".equalsIgnoreCase(titleView.getText().toString())) {
                    ad.setMessage(getResources().getString(R.string.error_pod_name_2));
                    ad.show();
                } else {
                    savePod();
                }
            }
        });
        hb.addViewToRight(acceptButton);
    }

    /**
     * Binds the views and sets up the banner picker with the pod-shaped transformation and a
     * default icon. The spinner is enabled later by the categories branch of the receiver.
     */
    private void setupViews() {
        imageView = (ImageView) findViewById(R.id.profilePicIV);
        bannerPicker = new ThumbPickerView.BannerPicker(imageView);
        bannerPicker.setPhotoType(ThumbPickerView.BannerPicker.POD_PHOTO);
        bannerPicker.setTransformation(new PodIconTransformation());
        bannerPicker.displayRemoveOption(true);
        bannerPicker.setNodeType(Node.POD_TYPE);
        bannerPicker.setDefaultThumb(R.drawable.missing_pod_icon);
        titleView = (EditText) findViewById(R.id.podName);
        decriptionView = (EditText) findViewById(R.id.podDescription);
        deleteButton = (TextView) findViewById(R.id.deletePod);
        clickPrompt = (TextView) findViewById(R.id.clickPrompt);
        publicButton = (ToggleButton) findViewById(R.id.public_btn);
        spinner = (Spinner) findViewById(R.id.spinner);
        titleView.requestFocus();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // Maps the position to a category id and then styles the displayed item view,
                // child 0, at 7pt in black.
                setcategoryId(pos);

                if (parent.getChildAt(0) != null) {
                    ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                    ((TextView) parent.getChildAt(0)).setHint(getString(R.string.pod_category));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The whole photo area opens the picker and fades to half opacity on touch.
        View pd = findViewById(R.id.photoDisplayArea);
        ViewTouchFader.fadeViewOnTouch(pd, 0.5F);
        pd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerPicker.handleClick(v, EditPodActivity.this);
            }
        });

        // A new pod has no scid yet, so the public and delete controls are hidden.
        if (isNewPod) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            publicButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            // setData, which applies the restored banner for an existing pod, never runs here.
            bannerPicker.setThumbPath(savedBannerPath);
        } else {
            publicButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isPublic) {
                        showMakePrivateDialog();
                    } else {
                        showMakePublicDialog();
                    }

                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeleteConfirmationDialogFragment frag = DeleteConfirmationDialogFragment.newInstance(R.string.delete_pod_prompt);
                    // The scid is passed as the fragment tag, and DeleteConfirmed reads it back
                    // from the dialog.
                    frag.show(getFragmentManager(), scid);
                }
            });
        }
    }

    /**
     * Fills the form from the loaded node. The category is selected here only if the categories
     * are already in; otherwise the receiver selects it when they arrive.
     */
    private void setData() {
        titleView.setText(podNode.getTitle());
        decriptionView.setText(podNode.getSummary());
        isPublic = podNode.isPublic();
        // The toggle's checked state is the inverse of isPublic.
        publicButton.setChecked(isPublic ? false : true);
        if (categoriesArray != null) spinner.setSelection(getInitialSpinnerPos(dictionary.get(podNode.getCategoryId())), true);
        bannerPicker.setThumbPath(savedBannerPath);
        bannerPicker.setThumbUrl(podNode.getAbsoluteImageUrl());
    }

    private void populateCategories() {
        // Appends every name in the HashMap's iteration order, so the caller sorts the list
        // afterwards.
        categories.addAll(dictionary.values());
    }

    /**
     * Linear search by name that returns 0 when nothing matches, including when dictString is null
     * because the pod's category id is unknown. For example, with ["Art","Music","Other"], "Music"
     * gives 1. categoriesArray must already be set.
     */
    private int getInitialSpinnerPos(String dictString) {
        int i;
        for (i = 0; i <= categoriesArray.length - 1; i++) {
            if (categoriesArray[i].equals(dictString)) {
                return i;
            }
        }
        return 0;

    }

    /**
     * arrayPos indexes the same array that backs the spinner adapter, so spinner positions and
     * array entries line up.
     */
    private void setcategoryId(int arrayPos) {
        if (categoriesArray != null) {
            String selectedCategory = categoriesArray[arrayPos];
            // Every position is matched by name against the dictionary; if two ids share a name,
            // the last one iterated wins. This does nothing until the categories have arrived.
            for (Map.Entry<Integer, String> entry : dictionary.entrySet()) {
                if (entry.getValue().equals(selectedCategory)) {
                    selectedCategoryId = entry.getKey();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the banner picker, which handles the camera or
        // gallery result it started.
        bannerPicker.handleResult(this, requestCode, resultCode, data);
    }

    /**
     * Shows a progress dialog under the tag the receiver dismisses. New pods, and edits that keep
     * their thumbnail, go straight to makePutRequest. An edit whose thumbnail was removed first
     * calls the thumbnail delete endpoint and sends the PUT only after that succeeds; an error
     * broadcasts a failed save and skips the PUT.
     */
    private void savePod() {
        ProgressSpinnerDialogFragment dialog = ProgressSpinnerDialogFragment.newInstance(R.string.saving_pod, false);
        dialog.show(getFragmentManager(), "create pod progress");
        if (isNewPod || !bannerPicker.thumbHasBeenDeleted()) {
            makePutRequest();
        } else {
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getNodeThumbDeleterBuilder(scid).setResponseListener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jObject) { // on success
                    // The save is told finished by the PUT that follows, not here.
                    try {
                        JSONObject node = jObject.getJSONObject("node");
                        // Updates the local node store with the node returned after the thumbnail
                        // is removed.
                        NodeStore.getInstance().addOrUpdateFromJson(node.getString("scid"), node);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    makePutRequest();
                }
            }).setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Intent intent = new Intent(EditPodActivity.BMACTION_SAVE_FINISHED);
                    intent.putExtra("success", false);
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                }
            });
            VolleyBall.getInstance().getQueue().add(builder.build());
        }
    }

    /**
     * Builds the JSON body from the form. When a banner file exists it is attached as a multipart
     * part, and the body's image_src_url points to it as cid:thumbnail. category_id is sent only
     * once a category has been picked.
     */
    private void makePutRequest() {
        JSONObject postBody = new JSONObject();
        File imageFile = null;

        try {
            postBody.put("type", "POD");
            postBody.put("title", titleView.getText().toString());
            postBody.put("summary", decriptionView.getText().toString());
            if (selectedCategoryId != -1) {
                postBody.put("category_id", selectedCategoryId);
            }

            imageFile = bannerPicker.getBannerFile();

            if (imageFile != null) {
                postBody.put("image_src_url", "cid:thumbnail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The path is segment n alone for a new pod, or n, the scid and _ for an edit, and it is
        // appended to the server string.
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n");

        if (!isNewPod) {
            api.appendEncodedPath(scid);
            api.appendEncodedPath("_");
        }

        // POST for a new pod, PUT for an edit. Success updates the node store, adds a new pod's
        // scid to the mine_tab list and broadcasts success with pod_uuid. A response that fails to
        // parse is broadcast as a failed save.
        MultipartRequest request = new MultipartRequest(isNewPod ? MultipartRequest.Method.POST : MultipartRequest.Method.PUT,
                PassportServer.getServerString() + api,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Intent intent = new Intent(EditPodActivity.BMACTION_SAVE_FINISHED);
                        intent.putExtra("success", false);
                        LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                    }
                }, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) { // on success
                try {
                    JSONObject jObject = JSONObjectInstrumentation.init(result);
                    JSONObject node = jObject.getJSONObject("node");
                    NodeStore.getInstance().addOrUpdateFromJson(node.getString("scid"), node);
                    if (isNewPod) {
                        UuidListList.getInstance().addItemToListSorted("mine_tab", node.getString("scid"));
                    }
                    Intent intent = new Intent(EditPodActivity.BMACTION_SAVE_FINISHED);
                    intent.putExtra("success", true);
                    intent.putExtra("pod_uuid", node.getString("scid"));
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                } catch (JSONException e) {
                    Intent intent = new Intent(EditPodActivity.BMACTION_SAVE_FINISHED);
                    intent.putExtra("success", false);
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                }

            }
        }, imageFile, postBody.toString());
        // 30-second timeout with zero retries and no backoff, so a slow multipart upload is not
        // sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0F));
        VolleyBall.getInstance().getQueue().add(request);
    }

    /**
     * Sends is_public with its value and is_hidden as its inverse, with no file attached. The
     * callers flip isPublic before calling this, so the request carries the new state.
     */
    private void saveIsPublic() {
        JSONObject postBody = new JSONObject();
        File pngFile = null;
        try {
            postBody.put("is_public", isPublic);
            postBody.put("is_hidden", !isPublic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n");

        if (!isNewPod) {
            api.appendEncodedPath(scid);
            api.appendEncodedPath("_");
        }

        MultipartRequest request = new MultipartRequest(isNewPod ? MultipartRequest.Method.POST : MultipartRequest.Method.PUT, PassportServer.getServerString() + api, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Intent intent = new Intent(EditPodActivity.BMACTION_ISPUBLIC_SAVE_FINISHED);
                intent.putExtra("success", false);
                LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) { // on success
                try {
                    JSONObject jObject = JSONObjectInstrumentation.init(result);
                    JSONObject node = jObject.getJSONObject("node");
                    NodeStore.getInstance().addOrUpdateFromJson(node.getString("scid"), node);
                    Intent intent = new Intent(EditPodActivity.BMACTION_ISPUBLIC_SAVE_FINISHED);
                    intent.putExtra("success", true);
                    intent.putExtra("pod_uuid", node.getString("scid"));
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                } catch (JSONException e) {
                    Intent intent = new Intent(EditPodActivity.BMACTION_ISPUBLIC_SAVE_FINISHED);
                    intent.putExtra("success", false);
                    LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
                }
            }
        }, pngFile, postBody.toString());
        VolleyBall.getInstance().getQueue().add(request);
    }

    /**
     * Passes the categories action to the request, so the reply can be matched in
     * mMessageReceiver, which reads its success and results extras.
     */
    private void getCategories() {

        IxdevioJsonObjectRequest request = ApiWrapperFactory.getPodCategoriesRequest(BMACTION_CATEGORIES);
        VolleyBall.getInstance().getQueue().add(request);

    }

    @Override
    public void DeleteConfirmed(DialogFragment dialog) {
        String dialogsScid = dialog.getTag();
        Node.delete(dialogsScid);
        finish();
    }

    @Override
    public void DeleteCanceled(DialogFragment dialog) {

    }

    @Override
    public void onClick(int which) {
        bannerPicker.handleTypeClicked(this, which);

    }

    /**
     * Receives the pod node requested in onCreate. Success stores it and fills the form, and both
     * outcomes drop the listener reference. On failure the form stays empty.
     */
    class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node item) {
            podNode = item;
            setData();
            listener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            listener = null;
        }
    }

    /**
     * Picasso transformation that cuts the image to the pod shape. The value returned by key
     * separates cached results of this transformation from untransformed ones.
     */
    public static class PodIconTransformation implements Transformation {

        public PodIconTransformation() {
        }

        @Override
        public String key() {
            return "com.ixdevio.podicontran";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Resources resources = BaseApplication.getContext().getResources();

            Bitmap mask = BitmapFactory.decodeResource(resources, R.drawable.podshape_transparent);
            // The mask is stretched to the source size, so the shape fills any image size without
            // keeping the mask's aspect ratio.
            mask = Bitmap.createScaledBitmap(mask, source.getWidth(), source.getHeight(), false);

            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the already drawn source pixels only where the mask is opaque, and
            // scales their alpha by the mask's alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            c.drawBitmap(source, 0, 0, null);
            c.drawBitmap(mask, 0, 0, paint);

            paint.setXfermode(null);
            // The source is recycled because a new bitmap is returned, which is what Picasso
            // expects of a transformation.
            source.recycle();
            return result;
        }
    }

    /**
     * Not cancelable, so the dialog can only end through its positive or negative callback.
     */
    public void showMakePrivateDialog() {
        DialogFragment dialog = new MakePrivateDialogFragment();
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "MakePrivateDialogFragment");
    }

    @Override
    public void onMakePrivatePositiveClick(DialogFragment dialog) {
        publicButton.setEnabled(false);
        isPublic = !isPublic;
        saveIsPublic();
    }

    @Override
    public void onMakePrivateNegativeClick(DialogFragment dialog) {
        publicButton.setChecked(isPublic ? false : true);
    }

    public void showMakePublicDialog() {
        DialogFragment dialog = new MakePublicDialogFragment();
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "MakePublicDialogFragment");
    }

    @Override
    public void onMakePublicPositiveClick(DialogFragment dialog) {
        // Same flow as making the pod private: disable, flip isPublic, then send the request.
        publicButton.setEnabled(false);
        isPublic = !isPublic;
        saveIsPublic();
    }

    @Override
    public void onMakePublicNegativeClick(DialogFragment dialog) {
        publicButton.setChecked(isPublic ? false : true);
    }

}
