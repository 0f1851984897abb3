package com.ixdevio.audio;

import com.ixdevio.model.node.Node;

/**
 * A track the player can queue: an audio item's title, artist, file and picture. Two tracks of
 * the same file are the same track.
 */
public class PlayableAudioTrack {
    private final String title;
    private final String artist;
    private final String audioUrl;
    private final String imageUrl;

    public PlayableAudioTrack(Node node) {
        title = node.getTitle();
        artist = node.getArtist();
        audioUrl = node.getAbsoluteContentUrl();
        imageUrl = node.getAbsoluteImageUrl();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayableAudioTrack && audioUrl.equals(((PlayableAudioTrack) other).audioUrl);
    }

    @Override
    public int hashCode() {
        return audioUrl.hashCode();
    }
}
