/*
 * Checks that EmptyContentActivity, started through the launcher made with a string resource from
 * a shown ComingSoonActvity, lists that resource's text among its visible texts.
 */
package com.ixdevio.util;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdevio.ixdevio.lib.ComingSoonActvity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;

public class EmptyContentActivityTest extends AppHarness {

    @Test
    public void showsItsLaunchersMessage() throws Exception {
        logIn("ada");
        EmptyContentActivity.getLauncher(R.string.no_activity).launch(show(ComingSoonActvity.class, new Intent()));
        assertTrue(visibleTexts(next(EmptyContentActivity.class)).contains(app.getString(R.string.no_activity)));
    }
}
