package com.garrivia.podu.player.audiostreamer;

/**
 * Interface to listen for changes in the internal MediaPlayer
 */
public interface PlaybackListener {

    void start();

    void stop(boolean notifyListeners);

    void updateSpeedRate(float speedRate);

    /**
     * isPlayFromBackground is a boxed Boolean and may be null.
     */
    void play(MediaMetaData metaData, Boolean isPlayFromBackground);

    void pause(Boolean changeFocusState);

    void seekTo(int position);

    boolean isPlaying();

    String getCurrentMediaId();

    int getState();

    boolean isConnected();

    void setCallback(Callback callback);

    void setCurrentMediaId(String mediaId);

    void clearPlayer();

    void setState(int state);

    void setCurrentStreamPosition(long currentPosition);

    long getCurrentStreamPosition();

    void updateLastKnownStreamPosition();

    /**
     * Registered through setCallback; implementations report completion, state changes, errors and
     * the current media id through it.
     */
    interface Callback {

        /**
         * On current music completed.
         */
        void onCompletion();

        /**
         * on Playback status changed
         * Implementations can use this callback to update
         * playback state on the media sessions.
         */
        void onPlaybackStatusChanged(int state);

        /**
         * @param error to be added to the PlaybackState
         */
        void onError(String error);

        /**
         * @param mediaId being currently played
         */
        void setCurrentMediaId(String mediaId);
    }
}
