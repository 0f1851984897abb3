/*
 * Tests for the comments screen, run against the fake server. The first two tests reach
 * CommentActivity the way a user does, from the comment button of the full-screen pager, after
 * seeding a photo with many comments. They then scroll up until the oldest comment loads, post,
 * delete by long press, and check the count in both the server's node JSON and the pager's badge.
 * The last test opens the screen straight from its launcher intent and checks that a long press on
 * another user's comment files a report.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.testing.AppHarness;

import org.junit.Test;

/**
 * An item's comments: the newest at the bottom, older pages while scrolling up, adding, deleting,
 * and the count on the item's header.
 */
public class CommentActivityTest extends AppHarness {

    @Test
    public void readsLoadsOlderAddsAndDeletes() throws Exception {
        final String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        final String photo = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");
        // With 65 comments the screen opens at the newest one, c65. c1 is out of view and can only
        // be reached by scrolling up through the older pages.
        for (int i = 1; i <= 65; i++) {
            server.addComment(photo, me, "c" + i);
        }
        final FullScreenNodeViewPagerActivity pager = FullScreenNodeViewPagerActivityTest.open(0, photo);
        // The pager's commentButton field can still be null until its page is built, so the test
        // polls it before clicking.
        waitFor(() -> pager.commentButton != null);
        pager.commentButton.performClick();
        final CommentActivity comments = next(CommentActivity.class);
        waitFor(() -> visibleTexts(comments).contains("c65"));
        assertTrue(!visibleTexts(comments).contains("c1"));

        final ListView list = (ListView) comments.findViewById(R.id.comments_list);
        // scrolling up loads the older page and stops at the oldest comment
        waitFor(() -> {
            list.scrollListBy(-100);
            return visibleTexts(comments).contains("c1");
        });
        // One more scroll past the oldest comment must not leave a Loading… row behind.
        list.scrollListBy(-100);
        waitFor(() -> !visibleTexts(comments).contains("Loading…"));

        // Jumping back to the last row shows the bottom of the list, where the new comment lands.
        list.setSelection(list.getCount() - 1);
        ((EditText) comments.findViewById(R.id.comment_text)).setText("Nice");
        comments.findViewById(R.id.comment_post).performClick();
        // Both the list and the server's comment_count must reflect the post: 65 + 1 = 66.
        waitFor(() -> visibleTexts(comments).contains("Nice") && server.getNodeJson(photo, me).contains("\"comment_count\":66"));

        View row = null;
        // The loop keeps the last TextView that reads c65. That view is the row whose list
        // position is looked up for the long press.
        for (TextView text : viewsOf(comments, TextView.class)) {
            if (text.getText().toString().equals("c65")) row = text;
        }
        int position = list.getPositionForView(row);
        // The long-click listener is called directly with the row's position, as a real long press
        // would call it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        waitForDialog(comments.getString(R.string.delete_comment_prompt));
        pressDialogOk();
        waitFor(() -> server.getNodeJson(photo, me).contains("\"comment_count\":65"));
        assertTrue(!visibleTexts(comments).contains("c65"));

        returnTo(pager);
        // Back on the pager, the badge must show the count after the delete: 66 - 1 = 65.
        assertEquals("65", ((TextView) pager.commentButton.findViewById(R.id.comment_count_text)).getText().toString());
    }

    @Test
    public void holdsOneRowForEachCommentTheItemCounts() throws Exception {
        String me = logIn("ada");
        String photo = server.addNode(server.addPod(me, "Garden", true), me, "PHOTO", "Rose", "/images/user_group.png");
        for (int i = 1; i <= 35; i++) {
            server.addComment(photo, me, "c" + i);
        }
        final FullScreenNodeViewPagerActivity pager = FullScreenNodeViewPagerActivityTest.open(0, photo);
        waitFor(() -> pager.commentButton != null);
        pager.commentButton.performClick();
        final CommentActivity comments = next(CommentActivity.class);
        final ListView list = (ListView) comments.findViewById(R.id.comments_list);
        // Scrolling until c1 appears loads every page of the 35 comments.
        waitFor(() -> {
            list.scrollListBy(-100);
            return visibleTexts(comments).contains("c1");
        });
        // Exactly 35 rows means that, once all pages are in, no duplicate or loading rows are left
        // in the list.
        assertEquals(35, list.getCount());
        list.setSelection(0);
        waitForText(comments, "c1");
        assertTrue(!visibleTexts(comments).contains("Loading…"));
    }

    @Test
    public void aLongPressReportsSomeoneElsesComment() throws Exception {
        String me = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        String photo = server.addNode(server.addPod(me, "Garden", true), me, "PHOTO", "Rose", "/images/user_group.png");
        String comment = server.addComment(photo, bob, "Rude");
        final CommentActivity comments = show(CommentActivity.class, CommentActivity.getLauncher(photo).getIntent());
        waitForText(comments, "Rude");
        ListView list = (ListView) comments.findViewById(R.id.comments_list);
        // The comment is Bob's, not the viewer's, so the long press opens the report screen
        // instead of a delete prompt.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ReportActivity report = next(ReportActivity.class);
        ((EditText) report.findViewById(R.id.user_text)).setText("Mean");
        clickText(report, "Done");
        // The review request names the comment by the path addComment returned, with its
        // /comments/ prefix cut off.
        waitFor(() -> server.getReviewRequests().toString()
                .contains("\"kind\":\"comment\",\"id\":\"" + comment.substring("/comments/".length()) + "\""));
    }
}
