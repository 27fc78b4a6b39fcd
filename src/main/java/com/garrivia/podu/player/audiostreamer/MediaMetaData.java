/*
 * A mutable holder for one item's id, address, display text, duration and artwork, filled by
 * setters and read by getters; nothing is validated or defaulted, so unset strings read as null.
 */
package com.garrivia.podu.player.audiostreamer;

/**
 * One playable item (episode or ad) as the streaming classes see it.
 */
public class MediaMetaData {

    /**
     * Nothing here requires ids to be unique or non-null.
     */
    private String mediaId;
    private String mediaUrl;
    private String mediaTitle;
    private String mediaArtist;
    private String mediaAlbum;
    /**
     * A primitive, so a duration that was never set reads as 0 rather than null; no unit is fixed
     * here.
     */
    private long mediaDuration;
    private String mediaArt;

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }

    public String getMediaArtist() {
        return mediaArtist;
    }

    public void setMediaArtist(String mediaArtist) {
        this.mediaArtist = mediaArtist;
    }

    public String getMediaAlbum() {
        return mediaAlbum;
    }

    public void setMediaAlbum(String mediaAlbum) {
        this.mediaAlbum = mediaAlbum;
    }

    public long getMediaDuration() {
        return mediaDuration;
    }

    /**
     * Negative values are stored as they are.
     */
    public void setMediaDuration(long mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    public String getMediaArt() {
        return mediaArt;
    }

    public void setMediaArt(String mediaArt) {
        this.mediaArt = mediaArt;
    }
}
