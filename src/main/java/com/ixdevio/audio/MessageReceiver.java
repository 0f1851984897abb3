package com.ixdevio.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * BROADCAST HANDLERS
 * Class that handles the local broadcast messages from the service
 * these methods handle what happens when the player changes state.
 * TODO These would be better done in the Service using methods and a broadcaster
 */

 class  MessageReceiver extends BroadcastReceiver {


    /**
     * The receiver drives this service directly and reads its tracks field.
     */
    final MusicPlayerService service;

    MessageReceiver(MusicPlayerService sv){
        service = sv;
    }
    // TODO track change
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("track_started".equals(intent.getAction())) {
            handleTrackStart(intent);
        } else if ("track_done".equals(intent.getAction())) {
            // At the end of the list playNextTrack broadcasts track_QUEUED, which comes back here
            // as doNotification(true): playback has stopped, so the notification offers play.
            handleTrackCompletion(intent);
        } else if ("track_paused".equals(intent.getAction())) {
            service.doNotification(true);
        } else if ("track_QUEUED".equals(intent.getAction())) {
            service.doNotification(true);
        } else if ("appinbackground".equals(intent.getAction())) {
            handleBackgrounding();
        } else if ("appbackfrombackground".equals(intent.getAction())) {
            handleForegrounding();
        }
    }

    private void handleTrackStart(Intent intent){
        //TODO this would be a good place to move the entire list highlighting thing
        service.doNotification(false);
    }

    private void handleTrackCompletion(Intent intent){
        //TODO if saving track progress would be done here
        //auto play next track if there's one available
        service.playNextTrack();
    }

    private void handleBackgrounding(){
        // The background task starts only when the index points at a real track; an empty or
        // run-off list starts nothing.
        if (service.tracks.getCurrentTrack() != null) {
            AsyncTaskInstrumentation.execute(new BackgroundTask(this));
        }
    }

    private void handleForegrounding(){
        // Clearing okToNotify makes later state changes skip notifications while the app is in
        // front.
        service.stopForeground(true);
        service.okToNotify = false;
    }
}
