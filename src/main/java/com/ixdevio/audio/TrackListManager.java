package com.ixdevio.audio;

import java.util.ArrayList;

/**
 * TrackListManager
 * Keeps the list of Tracks. Used by other classes
 * that encapsulate the different ways of managing a list of tracks.
 *
 */
public class TrackListManager {


    private ArrayList<PlayableAudioTrack> tracks = new ArrayList<PlayableAudioTrack>();
    /**
     * May point outside the list; getCurrentTrack returns null then.
     */
    private int currentTrack = 0;
    //flag that indicates if the current items should be repeated
    private boolean repeat = false;

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int size() {
        return tracks.size();
    }

    public PlayableAudioTrack getTrack(int position) {
        return tracks.get(position);
    }

    public PlayableAudioTrack getCurrentTrack(){
        if (currentTrack < 0 || currentTrack >= tracks.size()){
            return null;
        } else {
            return tracks.get(currentTrack);
        }
    }

    public int getCurrentTrackIndex() {
        return currentTrack;
    }

    public void addTrack(PlayableAudioTrack track) {
        tracks.add(track);
    }

    public void addTrackAfterCurrent(PlayableAudioTrack track) {
        // The index is past the end after next() runs off the list. For example, with 3 tracks at
        // index 3 the append makes 4 tracks and sets the index to 2, so next() lands on index 3.
        if (currentTrack > (tracks.size() - 1)) {
           tracks.add(track);
            //point at the track before the new one so next() plays it
            currentTrack = tracks.size() - 2;
        } else {
            tracks.add(currentTrack + 1, track);
        }
    }

    public void clearTracks() {
        tracks.clear();
        currentTrack = 0;
    }

    public void clearTracksBelowPlaying() {
        int delete_position = tracks.size() - 1;

        // Deletes from the end until the current index is the last one. For example, 5 tracks at
        // index 1 lose indices 4, 3 and 2. An index at or past the end removes nothing.
        while (delete_position > getCurrentTrackIndex()) {
            tracks.remove(delete_position);
            delete_position = tracks.size() - 1;
        }
    }

    public void setCurrentTrack(PlayableAudioTrack track) {
        //TODO Test this
        setCurrentTrack(tracks.indexOf(track));
    }

    /**
     * There is no bounds check. setCurrentTrack(track) passes -1 for a track not in the list, and
     * getCurrentTrack then returns null.
     */
    public void setCurrentTrack(int i) {
        currentTrack = i;
    }

    public void resetTrackPosition() {
        currentTrack = 0;
    }

    public void setToLastTrack() {
        currentTrack = tracks.size() - 1;
    }

    public PlayableAudioTrack next() {
        //increment the current track position
        currentTrack++;
        PlayableAudioTrack newTrack = getCurrentTrack();

        // With repeat on, running off the end wraps to index 0. An empty list still yields null.
        if (newTrack == null && repeat == true) {
            resetTrackPosition();
            newTrack = getCurrentTrack();
        }

        return newTrack;
    }

    public PlayableAudioTrack previous() {
        //decrement the current track position
        PlayableAudioTrack previousTrack;
        currentTrack--;
        // Clamped at 0, so previous() from the first track returns that track again.
        if (currentTrack < 0 ){
            //stay on the first track
            currentTrack = 0;
            previousTrack =  getCurrentTrack();
        }else{
            previousTrack = getCurrentTrack();
        }
        return previousTrack;
    }

}
