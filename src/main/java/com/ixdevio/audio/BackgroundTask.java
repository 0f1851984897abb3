package com.ixdevio.audio;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixdevio.android.bitmapfun.util.ImageFetcher;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

/**
 * Run when the app goes to the background: puts the player's service in the foreground with the
 * notification of the current track (its picture fetched here, off the main thread), and lets the
 * service update that notification from then on. New Relic's AsyncTaskInstrumentation, which
 * MessageReceiver starts it through, needs TraceFieldInterface.
 */
class BackgroundTask extends AsyncTask<Void, Void, Notification> implements TraceFieldInterface {
    private final MusicPlayerService service;
    private final PlayableAudioTrack track;
    private final boolean paused;

    public void _nr_setTrace(Trace trace) {}

    BackgroundTask(MessageReceiver receiver) {
        service = receiver.service;
        track = service.getCurrentTrack();
        paused = !service.isPlaying();
    }

    @Override
    protected Notification doInBackground(Void... params) {
        Bitmap bitmap = null;
        if (!track.getImageUrl().isEmpty()) {
            ImageFetcher fetcher = new ImageFetcher(service, 150);
            fetcher.setUseCache(true);
            bitmap = fetcher.getBitmap(track.getImageUrl());
        }
        return AudioNotification.makeAudioNotification(track, paused, bitmap);
    }

    @Override
    protected void onPostExecute(Notification notification) {
        service.startForeground(AudioNotification.MUSIC_NOTIFICATION_ID, notification);
        service.okToNotify = true;
    }
}
