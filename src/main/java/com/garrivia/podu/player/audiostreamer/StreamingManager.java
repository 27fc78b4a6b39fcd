/*
 * Declares the controls a streaming manager must provide: skipping tracks, seeking by a step or to
 * a position, pause, play of given media, stop, and the last seek position.
 */
package com.garrivia.podu.player.audiostreamer;

public abstract class StreamingManager {

    public abstract void onSkipToNext();

    public abstract void onSkipToPrevious();

    public abstract void onNextNumberOfSeconds();

    public abstract void onPrevNumberOfSeconds();

    public abstract void onSeekTo(long position);

    public abstract void onPause();

    public abstract void onPlay(MediaMetaData metaData);

    public abstract void onStop();

    public abstract int lastSeekPosition();
}
