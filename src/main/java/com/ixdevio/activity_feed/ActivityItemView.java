/*
 * Binds one News to a row layout that is inflated once, in the constructor. setNews fills the
 * text, time, comment, the named item or person, the follow state and the strip of added items. It
 * also stores the news, node, followed user and children that the click listeners read. The
 * listeners are set once and read those fields when tapped, so a recycled row reports taps for
 * whatever news it was last given. Each listener does nothing until setController has supplied a
 * controller.
 */
package com.ixdevio.activity_feed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.model.UserInfo;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A feed row: who did what and when, the pod or item it names (or the person it names), the
 * items added, and buttons to follow, comment, edit, delete and share. Every tap goes to the
 * controller.
 */
public class ActivityItemView extends LinearLayout implements ActivityItem_NodeView {
    /**
     * Written by setNews and read at tap time. followedUser is null only for pod rows, which tells
     * the follow handler to follow the node instead of a person.
     */
    private ActivityItemNodeViewController controller = null;
    private News news = null;
    private Node node = null;
    private UserInfo followedUser = null;
    /**
     * Refilled by each setNews with only the child items NodeStore knows. The thumbnail handler
     * turns it into an array when tapped, so a tap always sees the latest children.
     */
    private final List<Node> children = new ArrayList<Node>();

    private final ImageView avatar;
    private final TextView text;
    private final TextView time;
    private final ToggleButton follow;
    private final TextView comment;
    private final View nodeLine;
    private final ImageView nodeThumb;
    private final TextView nodeTitle;
    private final View childrenScroller;
    private final LinearLayout childrenRow;
    private final View actions;
    private final View editButton;
    private final View deleteButton;

    public ActivityItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Inflated with this row as parent and attached, so the lookups below find the row's
        // views. They are looked up once and reused on every setNews.
        LayoutInflater.from(context).inflate(R.layout.row_activity_item, this, true);
        avatar = (ImageView) findViewById(R.id.ai_avatar);
        text = (TextView) findViewById(R.id.ai_text);
        time = (TextView) findViewById(R.id.ai_time);
        follow = (ToggleButton) findViewById(R.id.ai_follow);
        comment = (TextView) findViewById(R.id.ai_comment);
        nodeLine = findViewById(R.id.ai_node);
        nodeThumb = (ImageView) findViewById(R.id.ai_node_thumb);
        nodeTitle = (TextView) findViewById(R.id.ai_node_title);
        childrenScroller = findViewById(R.id.ai_children_scroller);
        childrenRow = (LinearLayout) findViewById(R.id.ai_children);
        actions = findViewById(R.id.ai_actions);
        editButton = findViewById(R.id.ai_edit_btn);
        deleteButton = findViewById(R.id.ai_delete_btn);

        // Shared by the avatar and the name area: both report the person who acted.
        OnClickListener subjectClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.rOnUserClick(news.getSubject());
                }
            }
        };
        avatar.setOnClickListener(subjectClick);
        findViewById(R.id.ai_user).setOnClickListener(subjectClick);
        nodeLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller == null) {
                    return;
                }
                // With no node, the line names a person, so the object user is reported. Pods and
                // folders get their own callbacks, and any other item opens as a one-item array at
                // index 0.
                if (node == null) {
                    controller.rOnUserClick(news.getObjectUser());
                } else if (node.getType() == Node.POD_TYPE) {
                    controller.rOnPodNodeClick(node);
                } else if (node.getType() == Node.FOLDER_TYPE) {
                    controller.rOnFolderNodeClick(node);
                } else {
                    controller.rOnLeafNodeClick(new Node[] {node}, 0);
                }
            }
        });
        follow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller == null) {
                    return;
                }
                // The toggle has already flipped its checked state before onClick runs, so
                // isChecked is the state the user asked for.
                if (followedUser == null) {
                    controller.rOnPodNodeFollow(node, follow.isChecked());
                } else {
                    controller.rOnUserFollow(followedUser, follow.isChecked());
                }
            }
        });
        // Comment, edit, delete and share each pass the node stored by the last setNews.
        findViewById(R.id.ai_comment_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.rOnNodeComment(node);
                }
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.rOnNodeEdit(node);
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.rOnNodeDelete(node);
                }
            }
        });
        findViewById(R.id.ai_share_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.rOnNodeShare(node);
                }
            }
        });
    }

    @Override
    public void setController(ActivityItemNodeViewController controller) {
        this.controller = controller;
    }

    /**
     * Rows look the same in every feed.
     */
    @Override
    public void setFeedType(String feedType) {
    }

    @Override
    public void setNews(News news) {
        this.news = news;
        // The bold span covers only the display name. The space and note appended after it lie
        // outside the EXCLUSIVE_EXCLUSIVE span, so they stay plain. Example: for a name of Ann,
        // characters 0 to 3 are bold.
        UserInfo subject = news.getSubject();
        loadImage(avatar, subject.getPicURL(), R.drawable.default_avatar, R.dimen.feed_avatar_size);
        SpannableStringBuilder line = new SpannableStringBuilder(subject.getDisplayName());
        line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(line.append(" ").append(news.getNote()));
        time.setText(getTimeText(news.getTimeStamp()));
        comment.setText(news.getCommentBody());
        // Expects a non-null comment body; an empty one hides the comment line.
        comment.setVisibility(news.getCommentBody().isEmpty() ? GONE : VISIBLE);

        // The node carried in the news comes first. Otherwise a non-empty scid is looked up in
        // NodeStore, and if that gives null the row falls back to the object user.
        node = news.getNodeScidItem();
        if (node == null && !news.getNodeScid().isEmpty()) {
            node = NodeStore.getInstance().getWithToken(news.getNodeScid());
        }
        // With neither a node nor an object user, the title and thumbnail keep what an earlier
        // news set, but the line is hidden below.
        if (node != null) {
            nodeTitle.setText(node.getTitle());
            loadImage(nodeThumb, node.getAbsoluteImageUrl(), node.getDefaultThumbSmall(), R.dimen.feed_thumb_size);
        } else if (news.getObjectUser() != null) {
            nodeTitle.setText(news.getObjectUser().getDisplayName());
            loadImage(nodeThumb, news.getObjectUser().getPicURL(), R.drawable.default_avatar, R.dimen.feed_thumb_size);
        }
        nodeLine.setVisibility(node != null || news.getObjectUser() != null ? VISIBLE : GONE);
        // The action bar shows only for a node; edit and delete also need node.isCanEdit.
        actions.setVisibility(node != null ? VISIBLE : GONE);
        editButton.setVisibility(node != null && node.isCanEdit() ? VISIBLE : GONE);
        deleteButton.setVisibility(node != null && node.isCanEdit() ? VISIBLE : GONE);
        setFollowButton();
        setChildren();
    }

    /**
     * A pod row follows the pod; any other row follows the other person named, else the one who
     * acted. Hidden for one's own pods and oneself.
     */
    private void setFollowButton() {
        // The logged-in uuid is passed to equals rather than called on, so a null uuid just leaves
        // the button visible. A pod counts as followed if either FollowUtils or the node says so.
        String me = PassportUser.getLoggedInUserUuid();
        followedUser = news.getObjectUser() != null ? news.getObjectUser() : news.getSubject();
        if (node != null && node.getType() == Node.POD_TYPE) {
            followedUser = null;
            follow.setChecked(FollowUtils.amFollowingPod(node.getScid()) || node.isFollowing());
            follow.setVisibility(node.getUserUuid().equals(me) ? GONE : VISIBLE);
        } else {
            follow.setChecked(FollowUtils.amFollowingUser(followedUser.getUserUUID()));
            follow.setVisibility(followedUser.getUserUUID().equals(me) ? GONE : VISIBLE);
        }
    }

    /**
     * The items an ADDED_NODES row names, as tappable thumbnails.
     */
    private void setChildren() {
        // Scids unknown to NodeStore are skipped, so thumbnail positions and the index passed on a
        // tap count only the children that were found.
        children.clear();
        for (String scid : news.getChildren()) {
            Node child = NodeStore.getInstance().getWithToken(scid);
            if (child != null) {
                children.add(child);
            }
        }
        childrenRow.removeAllViews();
        // Each thumbnail is one eighth of size wider than size, and that extra is right padding.
        // Example: a size of 64 px gives a 72 by 64 view with 8 px padding, leaving a 64 px image.
        int size = getResources().getDimensionPixelSize(R.dimen.feed_thumb_size);
        for (int i = 0; i < children.size(); i++) {
            // Copied to a final local so each listener keeps its own thumbnail's position.
            final int index = i;
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setPadding(0, 0, size / 8, 0);
            thumb.setLayoutParams(new LayoutParams(size + size / 8, size));
            loadImage(thumb, children.get(i).getAbsoluteImageUrl(), children.get(i).getDefaultThumbSmall(), R.dimen.feed_thumb_size);
            thumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        controller.rOnLeafNodeClick(children.toArray(new Node[children.size()]), index);
                    }
                }
            });
            childrenRow.addView(thumb);
        }
        childrenScroller.setVisibility(children.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * A null or empty url cancels any pending Picasso load for the view, so a late image meant for
     * a recycled row cannot replace the placeholder.
     */
    private static void loadImage(ImageView view, String url, int placeholder, int sizeRes) {
        Picasso picasso = Picasso.with(BaseApplication.getContext());
        if (url == null || url.isEmpty()) {
            picasso.cancelRequest(view);
            view.setImageResource(placeholder);
        } else {
            // The server is added to the url if needed and a size from the dimension resource is
            // set on it. Picasso then crops the image to a square of that same dimension.
            picasso.load(ImageUrlBuilder.makeBuilder(PassportServer.addServerIfNeeded(url)).setImageSizeResource(sizeRes).build())
                    .placeholder(placeholder)
                    .resizeDimen(sizeRes, sizeRes)
                    .centerCrop()
                    .into(view);
        }
    }

    /**
     * "5 minutes ago" for a server time such as 2015-04-07T13:22:00+0000; other text as it came.
     */
    private static CharSequence getTimeText(String timeStamp) {
        try {
            // Z parses offsets such as +0000, and Locale.US keeps parsing independent of the
            // device locale. Text that does not match is shown as it came.
            long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(timeStamp).getTime();
            return DateUtils.getRelativeTimeSpanString(time);
        } catch (ParseException e) {
            return timeStamp;
        }
    }
}
