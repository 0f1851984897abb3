/*
 * Lets the signed-in user edit their profile: it loads the user identified by the "uuid" intent
 * extra from UserStore, fills the text fields and photo picker, and saves on the accept button.
 * Saving runs in two stages. First the local rules in MyValidator are checked, then a Saripaar
 * Validator runs EditUserRule asynchronously, and that rule's isValid posts the whole form as a
 * multipart request and waits for the reply. UserEditingListener reacts to the outcome by
 * finishing the activity or showing an error. setContentView in onCreate triggers
 * onContentChanged, which builds the fields, the validator and bannerPicker before anything else
 * touches them.
 */
package com.ixdevio.ixdevio.lib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.makeramen.RoundedTransformationBuilder;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.getters.MultipartRequest;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.text_validation.AsyncFocusChangeRule;
import com.ixdevio.text_validation.ErrorWrapper;
import com.ixdevio.text_validation.MyValidator;
import com.ixdevio.text_validation.UniquenessRules;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.ThumbPickerView;
import com.squareup.picasso.Transformation;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends ActivityBasedIxdevioActivity implements ChooseMediaDialogListener, ThumbPickerView.RemovePhotoListener {

    /**
     * Bundle keys for the picker's local photo path and remote URL; onSaveInstanceState writes
     * them and onCreate reads them back on recreation.
     */
    private static final String SAVED_BANNER_PATH_KEY = "saved_banner_path";
    private static final String SAVED_BANNER_URL_KEY = "saved_banner_url";
    private EditText fullNameView;
    private EditText usernameView;
    private EditText cityView;
    private EditText titleView;
    private EditText companyView;
    private EditText websiteView;
    private EditText bioView;
    private ImageView imageView;
    /**
     * Built in onContentChanged around the profile ImageView. It shows the current picture and
     * holds any newly picked one, and EditUserRule reads from it what photo data to upload.
     */
    private ThumbPickerView.BannerPicker bannerPicker = null;
    /**
     * Holds the per-field local rules; validateAll must pass before any request is sent.
     */
    private MyValidator validator;
    /**
     * Taken from the intent; it keys both the UserStore lookup and the update URL path.
     */
    private String uuid;
    private String savedBannerUrl = "";
    private String savedBannerPath = "";

    /**
     * Null until the store answers; setUserData does nothing while it is null.
     */
    private User user = null;

    /**
     * Kept only while the store request is outstanding; both callbacks clear it.
     */
    private UserStoreListener userListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call fires onContentChanged, so bannerPicker is non-null by the time the restore
        // branch below uses it.
        setContentView(R.layout.activity_edit_profile);

        setTitle(getString(R.string.edit_profile_title));

        uuid = getIntent().getStringExtra("uuid");

        // On recreation the profile is not fetched again; only the picker's path and URL are put
        // back.
        if (savedInstanceState != null) {
            savedBannerPath = savedInstanceState.getString(SAVED_BANNER_PATH_KEY);
            savedBannerUrl = savedInstanceState.getString(SAVED_BANNER_URL_KEY);

            bannerPicker.setThumbPath(savedBannerPath);
            bannerPicker.setThumbUrl(savedBannerUrl);
        } else {
            userListener = new UserStoreListener();
            // First launch only: asks the store for this user, and requestSuccess then fills the
            // form.
            UserStore.getInstance().request(uuid, UserStore.getInstance().getGetter(uuid), userListener);
        }

        setupHeader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When bannerPicker has not been built yet, empty strings are saved instead.
        outState.putString(SAVED_BANNER_PATH_KEY, (bannerPicker == null) ? "" : bannerPicker.getThumbPath());
        outState.putString(SAVED_BANNER_URL_KEY, (bannerPicker == null) ? "" : bannerPicker.getThumbUrl());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // A new validator is made on each content change; each getAWrapper call pairs an input
        // with the TextView that shows its error.
        validator = new MyValidator();

        fullNameView = (EditText) findViewById(R.id.fullName);
        ErrorWrapper wrapper = validator.getAWrapper(fullNameView, (TextView)findViewById(R.id.fullName_error), true);
        wrapper.addRule(Rules.required("Name is required", true));

        usernameView = (EditText) findViewById(R.id.userName);
        wrapper = validator.getAWrapper(usernameView, (TextView)findViewById(R.id.userName_error), true);
        wrapper.addRule(Rules.required("Username is required", true));
        // Beyond being required, the username gets an asynchronous uniqueness rule built with the
        // not-unique message and the "available" string.
        wrapper.setAsyncFocusChangeRule(new AsyncFocusChangeRule(
            UniquenessRules.makeUsernameRule(getString(R.string.usename_not_unique_error_msg)),
            getString(R.string.available)
        ));

        // City, title, company, website and bio carry no validation rules.
        cityView = (EditText) findViewById(R.id.city);

        titleView = (EditText) findViewById(R.id.title);

        companyView = (EditText) findViewById(R.id.company);

        websiteView = (EditText) findViewById(R.id.website);

        bioView = (EditText) findViewById(R.id.bio);

        imageView = (ImageView) findViewById(R.id.profilePicIV);

        // Rounds the photo's corners with a 58dp radius instead of cropping it to an oval; the
        // picker applies this when it displays the image.
        Transformation cropTransformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(58f)
                .oval(false)
                .build();

        // The picker wraps the same ImageView; its thumb path and URL are what onSaveInstanceState
        // stores.
        bannerPicker = new ThumbPickerView.BannerPicker(imageView);
        bannerPicker.setPhotoType("user_photo");
        bannerPicker.setTransformation(cropTransformation);

        View photoDisplayArea = findViewById(R.id.photoDisplayArea);
        ViewTouchFader.fadeViewOnTouch(photoDisplayArea, 0.5f);
        // This activity is passed to the picker as the ChooseMediaDialogListener, so the type
        // chosen in the media dialog comes back through onClick(int).
        photoDisplayArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerPicker.handleClick(v, EditProfile.this);
            }
        });
    }

    private void setupHeader() {

        HeaderBarView headerBar = getHeaderBar();

        // Cancel goes on the left and accept on the right; accept queues an analytics event before
        // starting the save.
        View cancelButton = HeaderBarView.makeCancelButton(this);
        headerBar.addViewToLeft(cancelButton);

        View acceptButton = HeaderBarView.makeAcceptButton(this);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("Save User Settings").setLocation("Save User Settings").queue(v.getContext());
                handleAcceptClick();
            }
        });

        headerBar.addViewToRight(acceptButton);
    }

    /**
     * Copies the loaded user into the form. The company field is filled from getCustomer, and the
     * picture URL is sized to the list thumbnail dimension before it is handed to the picker.
     */
    private void setUserData() {
        if (user != null) {
            fullNameView.setText(user.getDisplayName());
            usernameView.setText(user.getUserName());
            cityView.setText(user.getCity());
            titleView.setText(user.getTitle());
            companyView.setText(user.getCustomer());
            websiteView.setText(user.getWebsite());
            bioView.setText(user.getBio());

            String bannerUrl = ImageUrlBuilder.makeBuilder(user.getPicURL())
                    .setImageSizeResource(R.dimen.list_thumbnail_size)
                    .build();
            // Adds the server prefix when the URL lacks one, then shows the result in the picker.
            bannerUrl = PassportServer.addServerIfNeeded(PassportServer.addServerIfNeeded(bannerUrl));
            bannerPicker.setThumbUrl(bannerUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the picker unfiltered, together with requestCode and resultCode.
        bannerPicker.handleResult(this, requestCode, resultCode, data);
    }

    /**
     * The server save only starts when every local rule passes. The progress dialog is shown
     * before validateAsync so that either listener callback can close it.
     */
    private void handleAcceptClick() {
        if (validator.validateAll()) {
            Validator accountCreationValidator = new Validator(this);
            UserEditingListener listener = new UserEditingListener();
            accountCreationValidator.setValidationListener(listener);
            // EditUserRule is attached to usernameView only so that a failure can be reported
            // against that field; its check covers the whole form.
            accountCreationValidator.put(usernameView, new EditUserRule());
            listener.preValidation();
            accountCreationValidator.validateAsync();
        }
    }

    @Override
    public void onClick(int which) {
        // Forwards the index picked in the media dialog to the picker.
        bannerPicker.handleTypeClicked(this, which);
    }

    @Override
    public void rOnRemovePhoto() {

    }

    /**
     * A validation rule whose isValid performs the save itself and blocks on the network, which is
     * why it is only run through validateAsync. Every failing path overwrites the constructor's
     * message with setFailureMessage.
     */
    private class EditUserRule extends Rule<EditText> {

        public EditUserRule() {
            super("Probably won't use this string");
        }

        @Override
        public boolean isValid(EditText view) {
            boolean result = true;
            // Builds the JSON body, for example {"user_name":"jdoe","display_name":"J Doe",...}.
            // Empty fields are sent as empty strings, not left out.
            JSONObject postData = new JSONObject();
            try {
                postData.put("user_name", usernameView.getText().toString());
                postData.put("display_name", fullNameView.getText().toString());
                postData.put("title", titleView.getText().toString());
                postData.put("company_name", companyView.getText().toString());
                postData.put("bio", bioView.getText().toString());
                postData.put("website", websiteView.getText().toString());
                postData.put("city", cityView.getText().toString());
                // profile_pic is sent only when the user picked a new photo. The banner file is
                // also attached separately to the multipart request.
                if (bannerPicker.userChangedBanner()) {
                    postData.put("profile_pic", bannerPicker.getEncodedBannerString());
                }
            } catch (JSONException ignore) {
                ignore.printStackTrace();
            }

            // The future serves as both the success and the error listener of the request, so
            // get() below returns the body or throws.
            RequestFuture<String> future = RequestFuture.newFuture();

            // For example, uuid "abc" gives server + "/user_profile/update/abc".
            String url = PassportServer.getServerString() + "/user_profile/update/" + uuid;
            File bannerFile = bannerPicker.getBannerFile();

            MultipartRequest request = new MultipartRequest(Request.Method.POST, url, future, future, bannerFile, postData.toString());
            request.setAcceptHeader("");
            VolleyBall.getInstance().getQueue().add(request);

            try {
                // get() blocks this background validation thread until Volley delivers the reply.
                // An error reply makes it throw, which lands in the catch below.
                JSONObject json = new JSONObject(future.get());
                // A response with no "user" counts as a failure. The raw JSON becomes the message
                // so onValidationFailed can read the error code.
                if (JsonUtils.getString(json, "user") == null) {
                    result = false;
                    //figure out which error we have, either username conflict or unknown.
                    setFailureMessage(json.toString());
                } else {
                    // On success the returned user is written into UserStore under its own uuid,
                    // refreshing the cached copy.
                    JSONObject userObj = json.getJSONObject("user");
                    UserStore.getInstance().addOrUpdateFromJson(userObj.getString("uuid"), userObj);
                }
            } catch (Exception e) {
                // Covers network, interruption, parse and missing-key failures alike. The text
                // must match the check in onValidationFailed exactly.
                setFailureMessage("Unknown error");
                result = false;
            }
            // true leads to onValidationSucceeded; false leads to onValidationFailed with the
            // message set above.
            return result;
        }
    }

    /**
     * Receives the outcome of EditUserRule and closes the progress dialog on both paths.
     */
    private class UserEditingListener implements Validator.ValidationListener {

        /**
         * Set by preValidation; null when no dialog is showing.
         */
        private ProgressDialog pd = null;

        @Override
        public void onValidationSucceeded() {
            cancelProgressDialog();
            // A successful save closes the screen.
            finish();
        }

        @Override
        public void onValidationFailed(View failedView, Rule<?> failedRule) {
            cancelProgressDialog();
            // This is either the literal "Unknown error" or the raw JSON body of a server reply
            // that had no "user" key.
            String errorString = failedRule.getFailureMessage();
            if ("Unknown error".equals(errorString)) {
                Toast.makeText(EditProfile.this, R.string.edit_profile_error_toast, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject errObj = new JSONObject(errorString);
                    // Reads "code" from the first entry of "errors". For example,
                    // {"errors":[{"code":125}]} puts an inline error on the username field. Any
                    // other code gives a toast, and a body without an "errors" array throws
                    // JSONException, which also gives a toast.
                    int code = JsonUtils.getIntIfExists(errObj.getJSONArray("errors").getJSONObject(0), "code");
                    // 125: username already taken
                    if (code == 125) {
                        validator.setErrorOnView(EditProfile.this.usernameView, "Username already in use.");
                    } else {
                        Toast.makeText(EditProfile.this, R.string.edit_profile_error_toast, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(EditProfile.this, R.string.edit_profile_error_toast, Toast.LENGTH_SHORT).show();
                }
            }
        }

        public void onValidationCancelled() {

        }

        public void preValidation() {
            pd = ProgressDialog.show(EditProfile.this, "Edit profile", "Saving user");
        }

        /**
         * Can be called more than once, because pd is reset to null after cancelling.
         */
        private void cancelProgressDialog() {
            if (pd != null) {
                pd.cancel();
            }
            pd = null;
        }
    }

    /**
     * Store callbacks for the initial profile load. Success stores the user and fills the form;
     * both outcomes drop the listener reference, and a failure leaves the form empty.
     */
    class UserStoreListener implements Store.StoreListener<User> {

        @Override
        public void requestSuccess(User item) {
            user = item;
            setUserData();
            userListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            userListener = null;
        }
    }
}
