/*
 * Wraps one MediaPlayer at a time: playUrl releases any earlier player, builds a new one and
 * prepares it asynchronously, and its prepared listener starts playback. The prepared flag guards
 * every call into the player, so play, seekTo and the getters do nothing, return 0 or return false
 * until preparation finishes and again after stop. Start, pause and end of a track are announced
 * by local broadcast.
 */
package com.ixdevio.audio;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.applications.BaseApplication;

/**
 * Plays one url at a time and tells the app, by local broadcast, when a track has started
 * ("track_started"), paused ("track_paused") and ended ("track_done").
 */
public class AudioPlayer {
    /**
     * Skip step of forward15 and back15 in milliseconds (15 seconds).
     */
    private static final int SKIP_MSEC = 15000;

    private MediaPlayer mediaPlayer = null;
    /**
     * Set only by the prepared listener and cleared by stop; the player rejects start, seek and
     * position calls before it is prepared.
     */
    private boolean prepared = false;
    private boolean paused = false;

    /**
     * Streams the url, starting once enough of it has loaded. A url that can't be played leaves
     * the player stopped.
     */
    public void playUrl(String url) {
        // Releases the player of any earlier url first, so only one plays.
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                broadcast("track_started");
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                broadcast("track_done");
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            // Returns at once; onPrepared runs later and starts the track.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A url that fails setDataSource releases the new player at once.
            stop();
        }
    }

    public void play() {
        if (prepared) {
            mediaPlayer.start();
            paused = false;
            broadcast("track_started");
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            broadcast("track_paused");
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        paused = false;
    }

    public boolean isPlaying() {
        // Checking prepared first also covers a null player after stop.
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    public void forward15() {
        // Clamped to the end: at 50000 of a 60000 track this seeks to 60000, not 65000.
        seekTo(Math.min(getPosition() + SKIP_MSEC, getDuration()));
    }

    public void back15() {
        // Clamped to the start: at 10000 this seeks to 0, not -5000.
        seekTo(Math.max(getPosition() - SKIP_MSEC, 0));
    }

    public void backToBeginning() {
        seekTo(0);
    }

    private static void broadcast(String action) {
        // Uses the application context, so it works from static code and from the player's own
        // callbacks.
        LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(new Intent(action));
    }
}
