/*
 * Checks the resend button of the unverified-user dialog. With a logged-in session a tap brings up
 * the email-sent dialog. Once the session cookies are cleared, a second tap brings up the network
 * error dialog, and the verification dialog itself stays open.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.ixdevio.testing.AppHarness;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;

public class UnverifiedUserDialogFragmentTest extends AppHarness {

    @Test
    public void resendTheVerificationEmail() throws Exception {
        logIn("ada");
        CollectionsActivity host = show(CollectionsActivity.class, new Intent());
        // as CollectionsActivity.addPodClicked shows it
        UnverifiedUserDialogFragment.newInstance(R.string.verify_text_one_mine).show(host.getFragmentManager(), "unverified2");
        waitForDialog(app.getString(R.string.verify_text_one_mine));
        // The fragment is found again by the tag it was shown with, so the same dialog's resend
        // button can be tapped a second time.
        Dialog dialog = ((UnverifiedUserDialogFragment) host.getFragmentManager().findFragmentByTag("unverified2")).getDialog();

        dialog.findViewById(R.id.resend_verification).performClick();
        waitForDialog(app.getString(R.string.email_sent_body));

        // without a session the server refuses: the network error dialog
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        dialog.findViewById(R.id.resend_verification).performClick();
        waitForDialog(app.getString(R.string.network_error_body));
        // waitForDialog only reads the dialog shown last, which is now the error dialog, so the
        // verification dialog is checked separately here.
        assertTrue(dialog.isShowing());
    }
}
