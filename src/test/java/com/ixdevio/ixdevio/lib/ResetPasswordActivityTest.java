package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ixdevio.testing.AppHarness;

import org.junit.Test;

public class ResetPasswordActivityTest extends AppHarness {

    private ResetPasswordActivity reset(String name) {
        ResetPasswordActivity screen = show(ResetPasswordActivity.class, new Intent().putExtra("username_extra", name));
        screen.findViewById(R.id.resetPasswordButton).performClick();
        return screen;
    }

    @Test
    public void resetSendsTheEmail() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        ResetPasswordActivity screen = reset("ada");
        waitForDialog(app.getString(R.string.reset_password_success_body));
        pressDialogOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNameTypedAfterTheEmptyFieldPromptIsSent() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        ResetPasswordActivity screen = reset("");
        waitForDialog(app.getString(R.string.reset_password_no_email_prompt));
        ((TextView) screen.findViewById(R.id.usernameText)).setText("ada");
        // a tap reaches only an enabled button
        assertTrue(screen.findViewById(R.id.resetPasswordButton).isEnabled());
        screen.findViewById(R.id.resetPasswordButton).performClick();
        waitForDialog(app.getString(R.string.reset_password_success_body));
    }

    @Test
    public void failedResetsSayWhy() throws Exception {
        server.addUser("grace", null, "grace@example.com", "Grace");
        reset("grace");
        waitForDialog(app.getString(R.string.reset_password_failed_network_body));
        reset("nobody");
        waitForDialog(app.getString(R.string.reset_password_failed_no_email));
        assertFalse(reset("").isFinishing());
        waitForDialog(app.getString(R.string.reset_password_no_email_prompt));
    }
}
