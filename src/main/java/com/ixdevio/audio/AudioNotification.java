/*
 * Builds and posts the ongoing media-player notification. It uses a compact layout with a cover
 * thumb, title and artist, plus play/pause, next and close buttons that each send an action to
 * MusicPlayerService, while a tap on the body opens AudioPlayerActivity. displayAudioNotification
 * builds it on a background thread without a cover and posts it from the UI thread. setThumbImage
 * fetches a cover by URL and sets it only when one is loaded.
 */
package com.ixdevio.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixdevio.android.bitmapfun.util.ImageFetcher;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.AudioPlayerActivity;
import com.ixdevio.ixdevio.lib.R;

class AudioNotification{

	public static int MUSIC_NOTIFICATION_ID = 1;

	/**
	 * A null track posts nothing, so makeAudioNotification is reached only with a track.
	 */
	public static void displayAudioNotification(final PlayableAudioTrack currentTrack, final boolean playerPaused) {
		if (currentTrack != null) {
			new AsyncTask<Void, Void, Notification>() {
				@Override
				protected Notification doInBackground(Void... params) {
					return makeAudioNotification(currentTrack, playerPaused, null);
				}

				@Override
				protected void onPostExecute(Notification notification) {
					if (notification != null) {
						// Get the NotificationManager
						NotificationManager notificationManager = (NotificationManager) BaseApplication.getContext().getSystemService(
								Context.NOTIFICATION_SERVICE);

						// Reusing MUSIC_NOTIFICATION_ID updates the existing notification in place
						// instead of adding a new one.
						notificationManager.notify(MUSIC_NOTIFICATION_ID, notification);

					}
				}
			}.execute();
		}
	}
    /**
     * Throws on a null track; bm may be null, in which case the placeholder cover stays.
     */
    public static Notification makeAudioNotification(PlayableAudioTrack  currentTrack, boolean playerPaused, Bitmap bm) {

        if (currentTrack == null) {
            throw new NullPointerException();
        }

        // Build the pending intent that will go to the AudioPlayerActivity
        Intent intent = new Intent(BaseApplication.getContext(), AudioPlayerActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(BaseApplication.getContext(), 0, intent, 0);
        // Build the play/pause intent that will go to MusicPlayerService.
        Intent pauseServiceIntent = new Intent(BaseApplication.getContext(), MusicPlayerService.class);
        // The button sends the opposite of the current state: ACTION_PLAY while paused,
        // ACTION_PAUSE while playing.
        pauseServiceIntent.setAction(playerPaused ? MusicPlayerService.ACTION_PLAY : MusicPlayerService.ACTION_PAUSE);
        PendingIntent pauseIntent = PendingIntent.getService(BaseApplication.getContext(), 0, pauseServiceIntent, 0);

        // The three service intents differ only in their action, which is enough for PendingIntent
        // to keep them apart although all use request code 0.
        Intent nextServiceIntent = new Intent(BaseApplication.getContext(), MusicPlayerService.class);
        nextServiceIntent.setAction(MusicPlayerService.ACTION_NEXT);
        PendingIntent nextIntent = PendingIntent.getService(BaseApplication.getContext(), 0, nextServiceIntent, 0);

        Intent killServiceIntent = new Intent(BaseApplication.getContext(), MusicPlayerService.class);
        killServiceIntent.setAction(MusicPlayerService.ACTION_KILL_PLAYER);
        PendingIntent killIntent = PendingIntent.getService(BaseApplication.getContext(), 0, killServiceIntent, 0);

        RemoteViews smallContentView = new RemoteViews(BaseApplication.getContext().getPackageName(), R.layout.audio_notification_small);
        smallContentView.setImageViewResource(R.id.thumb, R.drawable.nocover_small);
        smallContentView.setOnClickPendingIntent(R.id.playPauseButton, pauseIntent);
        smallContentView.setOnClickPendingIntent(R.id.close, killIntent); // close kills the player


        // The icon likewise shows the action a tap will take, a play icon while paused.
        int playpause = playerPaused ? R.drawable.btn_notif_play_small : R.drawable.btn_notif_pause;
        smallContentView.setInt(R.id.playPauseButton,"setBackgroundResource", playpause);
        smallContentView.setOnClickPendingIntent(R.id.nextButton, nextIntent);
        if(currentTrack != null){
            if(bm != null){
                smallContentView.setImageViewBitmap(R.id.thumb, bm);
            }
	        smallContentView.setTextViewText(R.id.track_title, currentTrack.getTitle());
	        smallContentView.setTextViewText(R.id.track_artist, currentTrack.getArtist());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getContext());
	    // Ongoing and not auto-cancelled, so a swipe does not dismiss it and tapping the body
	    // leaves it shown.
	    builder = builder.setOngoing(true)
				.setAutoCancel(false)
			    .setPriority(100)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(pIntent)
           .setContent(smallContentView);

        return builder.build();
    }
	private static void setThumbImage(RemoteViews views, final String url){
		ImageFetcher fetcher = new ImageFetcher(BaseApplication.getContext(), 150);
		Bitmap bm = null;
		fetcher.setUseCache(true);

		// A failed fetch is ignored and leaves the thumb as it was.
		try{
			bm =fetcher.getBitmap(url);
		}catch(Exception e){
		}
		if(bm != null){
			views.setImageViewBitmap(R.id.thumb, bm);
		}
	}

}
