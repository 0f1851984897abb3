/*
 * Shows the comments of one node, named by the scid extra, through a CommentController that holds
 * the loaded comments, pages more in as the list scrolls, and performs adds and deletes. The
 * adapter only reads from the controller. A long press either reports another user's comment or
 * asks, through DeleteConfirmationDialogFragment, whether to delete one of the user's own; the
 * answer comes back through DeleteConfirmed. Adds and deletes also adjust the cached node's
 * comment count when the node is in NodeStore.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.Comment;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.util.CommentController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The comments of a node, newest at the bottom; older ones load while scrolling up. The user adds
 * a comment below the list and deletes one of their own by a long press; a long press on someone
 * else's reports it.
 */
public class CommentActivity extends ActivityBasedIxdevioActivity
        implements DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener {
    private static final String SCID_EXTRA = "scid_extra";

    private CommentController controller;
    private Node node;
    private EditText commentText;

    public static class ActivityLauncher {
        private final String scid;

        public ActivityLauncher(String scid) {
            this.scid = scid;
        }

        /**
         * Builds the intent with the application context, so it can be created before any activity
         * is at hand; launch starts it from the given activity.
         */
        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), CommentActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            return intent;
        }

        public void launch(Activity launchingActivity) {
            launchingActivity.startActivity(getIntent());
        }
    }

    public static ActivityLauncher getLauncher(String scid) {
        return new ActivityLauncher(scid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String scid = getIntent().getStringExtra(SCID_EXTRA);
        setTitle(R.string.comments_title);
        setContentView(R.layout.activity_comments);

        ListView list = (ListView) findViewById(R.id.comments_list);
        controller = new CommentController(scid);
        controller.setView(list);
        // The count known so far lets the list reserve rows for pages not yet loaded.
        node = NodeStore.getInstance().getWithToken(scid);
        if (node != null) {
            controller.setNumberOfComments(node.getCommentCount());
        }
        list.setAdapter(new CommentAdapter());
        list.setOnScrollListener(controller.createScrollListener(this));
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Comment comment = controller.getComment(position);
                // A null comment is a row still loading, and a comment without a url has no id to
                // report; returning false leaves the long press unconsumed.
                if (comment == null || comment.getUrl() == null) {
                    return false;
                }
                // Ownership is decided by comparing the comment's user uuid with the logged-in
                // user's uuid.
                if (!comment.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
                    // someone else's comment is reported; its id ends its url
                    ReportActivity.getLauncher().setReportType(ReportActivity.COMMENT_REPORT)
                            .setCommentScid(Uri.parse(comment.getUrl()).getLastPathSegment()).launch(CommentActivity.this);
                    return true;
                }
                // The list position travels as the dialog's tag and is parsed back in
                // DeleteConfirmed, so it must still point at the same comment when the user
                // confirms.
                DeleteConfirmationDialogFragment.newInstance(R.string.delete_comment_prompt)
                        .show(getFragmentManager(), Integer.toString(position));
                return true;
            }
        });

        commentText = (EditText) findViewById(R.id.comment_text);
        findViewById(R.id.comment_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is only whitespace trims to empty and is not posted; the field is
                // cleared only after a post.
                String text = commentText.getText().toString().trim();
                if (!text.isEmpty()) {
                    controller.AddComment(CommentActivity.this, text);
                    commentText.setText("");
                    if (node != null) {
                        node.addComment();
                    }
                }
            }
        });
    }

    /**
     * The dialog's tag is the list position of the comment.
     */
    @Override
    public void DeleteConfirmed(DialogFragment dialog) {
        // The tag must be the decimal position set by the long-press handler; the controller
        // removes the comment at that position.
        controller.removeComment(Integer.parseInt(dialog.getTag()));
        if (node != null) {
            node.removeComment();
        }
    }

    @Override
    public void DeleteCanceled(DialogFragment dialog) {
    }

    /**
     * Turns a server timestamp with a numeric zone offset such as +0000 into an English
     * month-day-year form with a 12-hour clock, in the device's default time zone; a string that
     * fails to parse gives an empty date instead of an error.
     */
    private static String formatDate(String timestamp) {
        try {
            return new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(timestamp));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Rows whose comment isn't loaded yet show that it is loading.
     */
    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A negative size from the controller is shown as an empty list.
            return Math.max(0, controller.size());
        }

        @Override
        public Object getItem(int position) {
            return controller.getComment(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so both branches below set all three text views, so that no row
            // keeps an earlier comment's text.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(CommentActivity.this).inflate(R.layout.row_comment, parent, false);
            }
            Comment comment = controller.getComment(position);
            TextView name = (TextView) row.findViewById(R.id.comment_user_name);
            TextView date = (TextView) row.findViewById(R.id.comment_date);
            TextView body = (TextView) row.findViewById(R.id.comment_body);
            if (comment == null) {
                name.setText("");
                date.setText("");
                body.setText(R.string.comments_loading);
                return row;
            }
            // The author's name comes from UserStore, and an author not yet stored there shows a
            // blank name.
            User user = UserStore.getInstance().getWithToken(comment.getUserUuid());
            name.setText(user == null ? "" : user.getDisplayName());
            date.setText(formatDate(comment.getTimestamp()));
            body.setText(comment.getBody());
            return row;
        }
    }
}
