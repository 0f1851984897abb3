/*
 * Opens the screen for unsupported module types as a logged-in user and checks that it shows both
 * the coming-soon text and the unsupported-type title from the app's string resources.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdevio.testing.AppHarness;

import java.util.List;

import org.junit.Test;

public class ComingSoonActvityTest extends AppHarness {

    @Test
    public void showsItsMessage() throws Exception {
        logIn("ada");
        List<String> texts = visibleTexts(show(ComingSoonActvity.class, new Intent()));
        assertTrue(texts.contains(app.getString(R.string.coming_soon)));
        assertTrue(texts.contains(app.getString(R.string.unsupported_module_type_title)));
    }
}
