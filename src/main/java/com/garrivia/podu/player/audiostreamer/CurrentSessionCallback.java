package com.garrivia.podu.player.audiostreamer;

/**
 * Player events the streaming manager reports to the screen that subscribed to it.
 */
public interface CurrentSessionCallback {

    void updatePlaybackState(int state, boolean withAutoSeek);

    void playSongComplete();

    void currentSeekBarPosition(int progress);

    void updateProgressViewsEvenIfPaused(int progress);

    void playCurrent(int indexP, MediaMetaData currentAudio);

    void playNext(int indexP, MediaMetaData currentAudio);

    void playPrevious(int indexP, MediaMetaData currentAudio);
}
