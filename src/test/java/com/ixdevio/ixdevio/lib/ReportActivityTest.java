/*
 * Exercises the report screen, which sends the typed text to the stub server as a review request
 * and then finishes. The tests reach it from a profile's More menu, or start it through its
 * launcher with a report type and a target, then read back the JSON body the server recorded. Two
 * failure cases use a stopped server and a server held busy until the screen is gone.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Reporting a user, an item or a comment.
 */
public class ReportActivityTest extends AppHarness {

    /**
     * Types the reason, taps Done and waits for the screen to finish; on a failed send the screen
     * stays open, so this helper suits only sends that succeed.
     */
    private ReportActivity report(ReportActivity screen, String reason) throws Exception {
        ((EditText) screen.findViewById(R.id.user_text)).setText(reason);
        clickText(screen, "Done");
        waitForFinish(screen);
        return screen;
    }

    @Test
    public void aUserIsReportedFromTheirProfile() throws Exception {
        final String ada = logIn("ada");
        final String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent().putExtra("uuid", bob));
        waitFor(() -> visibleTexts(profile).contains("@bob"));
        clickText(profile, "More");
        // Item 0 of the profile's More dialog is taken to be the report entry, so reordering that
        // menu changes which screen opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ReportActivity screen = next(ReportActivity.class);
        assertTrue(visibleTexts(screen).contains("Report User"));
        report(screen, "Spam");
        waitFor(() -> server.getReviewRequests().size() == 1);
        String sent = server.getReviewRequests().get(0);
        // The body is matched as raw JSON text, so the key order kind, id, reporter and the
        // absence of spaces are part of what is checked.
        assertTrue(sent, sent.contains("\"kind\":\"user\",\"id\":\"" + bob + "\",\"reporter\":\"" + ada + "\""));
        // The typed text travels as "comment" while "reason" stays empty.
        assertTrue(sent, sent.contains("\"reason\":\"\",\"comment\":\"Spam\""));
    }

    @Test
    public void anItemAndACommentAreReportedAtTheirOwnAddresses() throws Exception {
        final String ada = logIn("ada");
        String pod = server.addPod(ada, "Pod", true);
        String comment = server.addComment(pod, ada, "Rude");
        report(show(ReportActivity.class, ReportActivity.getLauncher().setReportType(ReportActivity.CONTENT_REPORT)
                .setNodeScid(pod).getIntent()), "Wrong");
        // addComment returns a path that begins with "/comments/", and the launcher takes only the
        // id after it.
        report(show(ReportActivity.class, ReportActivity.getLauncher().setReportType(ReportActivity.COMMENT_REPORT)
                .setCommentScid(comment.substring("/comments/".length())).getIntent()), "Mean");
        waitFor(() -> server.getReviewRequests().size() == 2);
        // Only the node report pins both kind and id; the comment report is checked by kind alone.
        assertTrue(server.getReviewRequests().toString(), server.getReviewRequests().toString().contains("\"kind\":\"node\",\"id\":\"" + pod + "\""));
        assertTrue(server.getReviewRequests().toString().contains("\"kind\":\"comment\""));
    }

    @Test
    public void aReportThatFailsSaysSoAndKeepsItsText() throws Exception {
        logIn("ada");
        server.addUser("bob", "secret", "bob@example.com", "Bob");
        ReportActivity screen = show(ReportActivity.class, ReportActivity.getLauncher().setReportType(ReportActivity.USER_REPORT)
                .setUserName("bob").getIntent());
        ((EditText) screen.findViewById(R.id.user_text)).setText("Spam");
        // Stopping the server after the screen is built makes the Done tap fail at the network
        // level, which must bring the network-error dialog.
        server.stop();
        clickText(screen, "Done");
        waitForDialog(app.getString(R.string.network_error_body));
        assertFalse(screen.isFinishing());
        assertEquals("Spam", ((EditText) screen.findViewById(R.id.user_text)).getText().toString());
    }

    @Test
    public void aReportThatFailsAfterTheUserLeftShowsNothing() throws Exception {
        logIn("ada");
        ActivityController<ReportActivity> screens = Robolectric.buildActivity(ReportActivity.class, ReportActivity.getLauncher()
                .setReportType(ReportActivity.USER_REPORT).setUserName("nobody").getIntent()).setup();
        ((EditText) screens.get().findViewById(R.id.user_text)).setText("Spam");
        final boolean[] replied = new boolean[1];
        // Set once the report request finishes, whatever its outcome, so the dialog check runs
        // only after the refusal came back.
        RequestQueue.RequestFinishedListener<Object> reply = request -> replied[0] |= request.getUrl().endsWith("/nobody/review_requests");
        VolleyBall.getInstance().getQueue().addRequestFinishedListener(reply);
        // the server refuses the report only after the user went back
        synchronized (server) {
            clickText(screens.get(), "Done");
            screens.get().onBackPressed();
            screens.pause().stop().destroy();
        }
        waitFor(() -> replied[0]);
        VolleyBall.getInstance().getQueue().removeRequestFinishedListener(reply);
        assertTrue(dialogTexts().toString(), dialogTexts().isEmpty());
    }
}
