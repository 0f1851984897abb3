/*
 * Binds to MusicPlayerService while the screen is visible and copies its state into the views:
 * title, artist, play/pause label, seek bar and elapsed/total time. showState is the single
 * refresh path. It is reached from the connection callback, from a local broadcast receiver for
 * track changes, from a one-second ticker and from every control click, and it does nothing while
 * no service is bound. onStart sets up binding, receiver and ticker, and onStop tears all three
 * down, so the screen does no work while stopped.
 */
package com.ixdevio.ixdevio.lib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.audio.PlayableAudioTrack;

import java.util.Locale;

/**
 * The player screen the audio notification opens: the current track of MusicPlayerService, its
 * progress, and play/pause, previous, next, 15 s back and forward, and seeking.
 */
public class AudioPlayerActivity extends ActivityBasedIxdevioActivity {
    /**
     * Refresh period of the ticker, in milliseconds.
     */
    private static final int TICK_MSEC = 1000;

    private MusicPlayerService service = null;
    private TextView trackTitle, trackArtist, time;
    private Button playButton;
    private SeekBar seekBar;
    private final Handler ticker = new Handler();

    /**
     * Reposts itself after every run, so the single post in onStart starts a refresh loop on the
     * main thread that lasts until onStop removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showState();
            ticker.postDelayed(this, TICK_MSEC);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MusicPlayerService.LocalBinder) binder).getService();
            showState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process dies, not on unbind; until the
            // connection returns, showState and the controls do nothing.
            service = null;
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState();
        }
    };

    private final View.OnClickListener controls = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that arrive before the binding completes are ignored.
            if (service == null) {
                return;
            }
            int id = v.getId();
            if (id == R.id.audio_player_play) {
                if (service.isPlaying()) {
                    service.pause();
                } else {
                    service.play();
                }
            } else if (id == R.id.audio_player_next) {
                service.playNextTrack();
            } else if (id == R.id.audio_player_previous) {
                service.playPreviousTrack();
            } else if (id == R.id.audio_player_forward) {
                service.forward15();
            } else if (id == R.id.audio_player_back) {
                service.back15();
            }
            // Refreshes at once instead of waiting up to a second for the next tick.
            showState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.audio_player_title);
        setContentView(R.layout.activity_audio_player);
        trackTitle = (TextView) findViewById(R.id.audio_player_track_title);
        trackArtist = (TextView) findViewById(R.id.audio_player_artist);
        time = (TextView) findViewById(R.id.audio_player_time);
        playButton = (Button) findViewById(R.id.audio_player_play);
        seekBar = (SeekBar) findViewById(R.id.audio_player_seek);
        playButton.setOnClickListener(controls);
        findViewById(R.id.audio_player_next).setOnClickListener(controls);
        findViewById(R.id.audio_player_previous).setOnClickListener(controls);
        findViewById(R.id.audio_player_forward).setOnClickListener(controls);
        findViewById(R.id.audio_player_back).setOnClickListener(controls);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // setProgress in showState also triggers this listener, but with fromUser false,
                // so only a user drag seeks; progress uses the same units as getPosition because
                // the bar's max is set from getDuration.
                if (fromUser && service != null) {
                    service.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, MusicPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        // Only these action strings refresh the screen, and they reach the receiver only when sent
        // through LocalBroadcastManager.
        IntentFilter states = new IntentFilter("track_started");
        states.addAction("track_paused");
        states.addAction("track_done");
        states.addAction("track_QUEUED");
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, states);
        // Starts the ticker right away; until the connection arrives, showState returns early.
        ticker.post(tick);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ticker.removeCallbacks(tick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        unbindService(connection);
        // Unbinding does not call onServiceDisconnected, so the reference is cleared here to keep
        // clicks and ticks away from a service that is no longer bound.
        service = null;
    }

    private void showState() {
        if (service == null) {
            return;
        }
        PlayableAudioTrack track = service.getCurrentTrack();
        trackTitle.setText(track == null ? "" : track.getTitle());
        trackArtist.setText(track == null ? "" : track.getArtist());
        playButton.setText(service.isPlaying() ? R.string.audio_pause : R.string.audio_play);
        seekBar.setMax(service.getDuration());
        seekBar.setProgress(service.getPosition());
        time.setText(formatTime(service.getPosition()) + " / " + formatTime(service.getDuration()));
    }

    /**
     * Minutes are not wrapped into hours, and seconds are truncated: 125000 ms gives 125000 /
     * 60000 = 2 and 125 % 60 = 5, so "2:05", while 3725000 ms gives "62:05".
     */
    private static String formatTime(int msec) {
        return String.format(Locale.US, "%d:%02d", msec / 60000, msec / 1000 % 60);
    }
}
