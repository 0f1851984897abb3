/*
 * Tests the audio notification end to end. Two tracks are queued from the pager and the first page
 * is selected, so track One plays. The activity is then paused and stopped to send the app to the
 * background. The test builds the foreground notification's views and checks the title, and that
 * tapping the notification opens the audio player screen. It then presses play/pause, next and
 * close through press and checks the player's state after each.
 */
package com.ixdevio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixdevio.ixdevio.lib.AudioPlayerActivity;
import com.ixdevio.ixdevio.lib.AudioPlayerActivityTest;
import com.ixdevio.ixdevio.lib.FullScreenNodeViewPagerActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;

/**
 * While the app is in the background, a notification shows the current track and drives the
 * player.
 */
public class AudioNotificationTest extends AppHarness {

    @Test
    public void inTheBackgroundTheNotificationControlsThePlayer() throws Exception {
        final MusicPlayerService player = AudioPlayerActivityTest.playerService();
        FullScreenNodeViewPagerActivity pager = AudioPlayerActivityTest.playTwoTracks(server, logIn("ada"), player);
        ((ViewPager) pager.findViewById(R.id.imagepager)).setCurrentItem(0);
        waitFor(() -> player.getCurrentTrack().getTitle().equals("One"));

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(pager);
        instrumentation.callActivityOnStop(pager);
        // The foreground notification appears asynchronously after the activity stops.
        waitFor(() -> shadowOf(player).getLastForegroundNotification() != null);
        Notification notification = shadowOf(player).getLastForegroundNotification();
        // Applying the RemoteViews builds real views, so their text and buttons can be inspected.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("One", ((TextView) view.findViewById(R.id.track_title)).getText().toString());
        assertEquals(AudioPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        press(view, R.id.playPauseButton, player);
        // Play/pause on a playing track pauses it.
        assertTrue(!player.isPlaying());
        press(view, R.id.nextButton, player);
        // Next moves to track Two and plays it, even though the player was paused.
        waitFor(() -> player.isPlaying() && player.getCurrentTrack().getTitle().equals("Two"));
        press(view, R.id.close, player);
        // Close stops playback and stops the service itself.
        assertTrue(!player.isPlaying() && shadowOf(player).isStoppedBySelf());
    }

    /**
     * Taps a button of the notification; Android hands its intent to the service.
     */
    private void press(View notification, int button, MusicPlayerService player) {
        // Clearing the list first makes getNextStartedService return only the intent from this
        // click.
        shadowOf(app).clearStartedServices();
        notification.findViewById(button).performClick();
        // The test passes the recorded intent to onStartCommand itself.
        player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }
}
