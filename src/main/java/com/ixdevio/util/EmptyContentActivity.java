/*
 * Shows one string resource as the only content of an activity. A caller gets an ActivityLauncher
 * with a string resource id, and launch() starts this activity with that id as an int extra.
 * onCreate reads the id back and sets it on the layout's text view. Starting the activity without
 * any extras throws IllegalArgumentException.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;

public class EmptyContentActivity extends ActivityBasedIxdevioActivity {

    public static ActivityLauncher getLauncher(int stringId) {
        return new ActivityLauncher(stringId);
    }

    public static class ActivityLauncher {
        private final int stringId;

        private ActivityLauncher() {
            this(5);
        }
        public ActivityLauncher(int _stringId) {
            stringId = _stringId;
        }

        public void launch(Activity launchingActivity) {
            // The intent is built with the application context but started from launchingActivity,
            // so the new activity joins that activity's task.
            Intent intent = new Intent(BaseApplication.getContext(), EmptyContentActivity.class);
            intent.putExtra(MESSAGE_ID_EXTRA, stringId);
            launchingActivity.startActivity(intent);
        }
    }
    /**
     * This extra key is shared by launch and onCreate.
     */
    private static final String MESSAGE_ID_EXTRA = "mi_extra";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            throw new IllegalArgumentException("no extras");
        }

        int stringId = extras.getInt(MESSAGE_ID_EXTRA);

        setTitle("Empty");
        setContentView(R.layout.activity_empty_content);

        TextView tv = (TextView)findViewById(R.id.empty_act_empty_text_sting);
        // setText(int) resolves its argument as a string resource, so the id passed to the
        // launcher must name a string resource.
        tv.setText(stringId);
    }

}
