/*
 * Tests the link screens of videos and documents, and the parcel round trip of AudioGetter. The
 * link screens are built directly with Robolectric, filled in and submitted with Done. An accepted
 * link comes back in the result intent's "url" extra, and a rejected one shows an Invalid Link
 * alert while the screen stays open.
 */
package com.ixdevio.mediagetters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcel;
import android.widget.EditText;

import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.testing.AppHarness;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The pickers' own screens and state: the link screens of videos and documents, and a picker
 * restored from a parcel.
 */
public class MediaGettersTest extends AppHarness {

    @Test
    public void theLinkScreensReturnALinkAndRefuseOneThatIsNone() throws Exception {
        Activity video = Robolectric.setupActivity(GetVideoUrlActivity.class);
        ((EditText) video.findViewById(R.id.video_url)).setText("example.com/clip");
        clickText(video, "Done");
        assertEquals("http://example.com/clip", shadowOf(video).getResultIntent().getStringExtra("url"));

        for (Activity screen : Arrays.asList(Robolectric.setupActivity(GetVideoUrlActivity.class),
                Robolectric.setupActivity(GetDocumentUrlActivity.class))) {
            // The two screens use different field ids; the loop picks each screen's own.
            EditText url = (EditText) screen.findViewById(screen instanceof GetVideoUrlActivity ? R.id.video_url : R.id.ld_url);
            // A space makes the link invalid on both screens.
            url.setText("example.com/my clip");
            clickText(screen, "Done");
            assertEquals(Arrays.asList("Invalid Link", "Please enter a valid link.", "OK"), dialogTexts());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void anAudioPickerComesBackFromAParcelAsAnAudioPicker() throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new AudioGetter(), 0);
        parcel.setDataPosition(0);
        // The class loader passed in is AudioGetter's own; the object read back must be an
        // AudioGetter itself, not another picker type.
        assertEquals(AudioGetter.class, parcel.readParcelable(AudioGetter.class.getClassLoader()).getClass());
    }
}
