/*
 * Screen that collects a single video link and returns it to the caller as the url extra. A caller
 * starts it through the static launcher with its own request code. On accept,
 * UrlClassifier.parseLink checks the text. Only a parsed link finishes the screen with RESULT_OK,
 * and anything else shows an alert and leaves the screen open.
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.UrlClassifier;
import com.ixdevio.views.HeaderBarView;

import java.net.URI;

public class GetVideoUrlActivity extends ActivityBasedIxdevioActivity
{

    public static ActivityLauncher newLauncher(){ return new ActivityLauncher();}
    public static class ActivityLauncher
    {
        /**
         * Builds the intent from the application context and starts it on the caller, so the
         * result returns to launchingActivity with the given requestCode.
         */
        public void launchForResults(Activity launchingActivity, int requestCode)
        {
            Intent intent = new Intent(BaseApplication.getContext(), GetVideoUrlActivity.class);
            launchingActivity.startActivityForResult(intent, requestCode);
        }
    }


    EditText urlField = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the header bar type is already in place while the base
        // class sets up.
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_video_url);
        setupHeaderBar();
        setTitle("Enter Link");
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        // setContentView calls this method, so urlField is set before the accept listener can read
        // it. If the id is absent from activity_get_video_url, findViewById leaves the field null.
        urlField = (EditText)findViewById(R.id.video_url);
    }

    private void setupHeaderBar()
    {
        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        View acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent returnIntent = new Intent();
                        String url = urlField.getText().toString();
                        URI uri = UrlClassifier.parseLink(url);
                        // An empty field or one that is no link shows a non-cancelable alert and
                        // keeps this screen open. Only a valid url finishes the activity.
                        if (uri == null){
                            AlertDialog ad = new AlertDialog.Builder(GetVideoUrlActivity.this).create();
                            ad.setCancelable(false);
                            ad.setTitle(getResources().getString(R.string.error_invalid_url_title));
                            ad.setMessage(getResources().getString(R.string.error_invalid_url_message));
                            ad.setButton(getResources().getString(R.string.ok_text),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {dialog.dismiss(); }
                                    });
                            ad.show();
                        }else {
                            if (uri.getScheme() == null) url = "http://" + url;
                            returnIntent.putExtra("url", url);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                });
        getHeaderBar().addViewToRight(acceptButton);
    }
}
