/*
 * Tests AudioPlayerActivity, the player screen, against one MusicPlayerService instance that the
 * test both binds for the app and reads directly. playerService must be called before any screen
 * binds, and playTwoTracks then starts playback from the pager so the player screen opens on a
 * playing track. The tests move between tracks, skip and seek, pause and resume, and check what
 * happens after the last track ends.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.testing.AppHarness;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The player screen over MusicPlayerService, with the tracks of the audio items the user opened.
 */
public class AudioPlayerActivityTest extends AppHarness {

    /**
     * The player service, bound for the app as Android binds it; Robolectric's MediaPlayer plays
     * any url as a track of a minute.
     */
    public static MusicPlayerService playerService() {
        // Every source reports a duration of 60000 ms and a preparation delay of 0, so each track
        // lasts a minute and starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // A single service instance is created, and any bindService for its intent gets that
        // instance's binder. The screens and the test therefore act on the same player.
        MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicPlayerService.class),
                new ComponentName(app, MusicPlayerService.class), service.onBind(null));
        return service;
    }

    /**
     * Opens two audio items in the pager, the second last: the player holds both and plays "Two".
     */
    public static FullScreenNodeViewPagerActivity playTwoTracks(StubServer server, String me, final MusicPlayerService player) throws Exception {
        String pod = server.addPod(me, "Garden", true);
        // 64 bytes of zeros are enough, since the MediaPlayer shadow never decodes the body.
        String one = server.addFileNode(pod, me, "AUDIO", "One", "audio/mpeg", new byte[64]);
        String two = server.addFileNode(pod, me, "AUDIO", "Two", "audio/mpeg", new byte[64]);
        // The pager opens at index 0, so "One" starts first.
        final FullScreenNodeViewPagerActivity pager = FullScreenNodeViewPagerActivityTest.open(0, one, two);
        waitFor(() -> player.isPlaying());
        // Paging to the second item switches the player to "Two", which is also the last track.
        pager.myPager.setCurrentItem(1);
        waitFor(() -> player.isPlaying() && player.getCurrentTrack().getTitle().equals("Two"));
        return pager;
    }

    @Test
    public void showsTheTrackAndItsControlsWork() throws Exception {
        final MusicPlayerService player = playerService();
        playTwoTracks(server, logIn("ada"), player);
        final AudioPlayerActivity screen = show(AudioPlayerActivity.class, new Intent());
        waitFor(() -> visibleTexts(screen).containsAll(Arrays.asList("Two", "Pause")));

        clickText(screen, "Prev");
        waitFor(() -> player.isPlaying() && visibleTexts(screen).contains("One"));
        clickText(screen, "Next");
        waitFor(() -> player.isPlaying() && visibleTexts(screen).contains("Two"));

        // Each skip moves the position by 15000 ms, forward and back.
        clickText(screen, "+15 s");
        waitFor(() -> player.getPosition() >= 15000);
        clickText(screen, "−15 s");
        waitFor(() -> player.getPosition() < 15000);
        SeekBar seek = (SeekBar) screen.findViewById(R.id.audio_player_seek);
        // Calls the listener as a user drag to 40000 ms, which the screen must pass on as a seek.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40000, true);
        waitFor(() -> player.getPosition() >= 40000);

        // a pause keeps the place, and play goes on from it
        clickText(screen, "Pause");
        // The position at pause; after Play it must resume from it, within 2000 ms of slack.
        final int at = player.getPosition();
        waitFor(() -> visibleTexts(screen).contains("Play"));
        clickText(screen, "Play");
        waitFor(() -> player.isPlaying());
        assertTrue(player.getPosition() >= at && player.getPosition() < at + 2000);
    }

    @Test
    public void afterTheLastTrackNothingPlaysAndPreviousRestartsTheFirst() throws Exception {
        final MusicPlayerService player = playerService();
        playTwoTracks(server, logIn("ada"), player);
        final AudioPlayerActivity screen = show(AudioPlayerActivity.class, new Intent());
        waitFor(() -> visibleTexts(screen).contains("Two"));

        // the last track ends: the list goes back to its first track, which waits for Play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> visibleTexts(screen).containsAll(Arrays.asList("One", "Play")));
        assertTrue(!player.isPlaying());

        clickText(screen, "Play");
        // Waits until playback has moved past 0, so the Prev check can tell a restart from no
        // change.
        waitFor(() -> player.isPlaying() && player.getPosition() > 0);
        clickText(screen, "Prev");
        // Prev on the first track stays on "One" and goes back to its start, under 100 ms, and
        // does not move to another track.
        assertEquals("One", player.getCurrentTrack().getTitle());
        assertTrue(player.getPosition() < 100);
    }
}
