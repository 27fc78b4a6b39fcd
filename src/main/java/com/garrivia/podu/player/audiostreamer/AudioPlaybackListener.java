/*
 * Plays podcast audio through one shared ExoPlayer and turns player events and system audio-focus
 * changes into PlaybackStateCompat states, which it reports to a single callback. play() either
 * resumes the prepared source in place or rebuilds it. A rebuild first looks up the podcast's
 * stored listened position on an IO thread, then prepares a cached or network source; the player's
 * ready and play-when-ready events seek to that position. Progress is written through DataManager
 * when the media changes, on pause and on seek. Audio focus is requested in play() and applied by
 * configMediaPlayerState, which pauses, ducks or starts playback.
 */
package com.garrivia.podu.player.audiostreamer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.garrivia.podu.PoduApplication;
import com.garrivia.podu.data.DataManager;
import com.garrivia.podu.data.local.SharedPref;
import com.garrivia.podu.data.local.db.entities.ListenedPodcastsEntity;
import com.garrivia.podu.utils.Constants;
import com.garrivia.podu.utils.LogUtils;
import com.garrivia.podu.utils.PlayerManager;
import com.garrivia.podu.utils.PlusUserUtils;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Every instance drives the same static player, so whichever instance last called
 * createMediaPlayerIfNeeded receives its events as well.
 */
public class AudioPlaybackListener implements PlaybackListener, AudioManager.OnAudioFocusChangeListener, Player.Listener {

    private static final String TAG = "PODU_PLAYER";

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    private static final float VOLUME_DUCK = 0.2f;
    // The volume we set the media player when we have audio focus.
    private static final float VOLUME_NORMAL = 1.0f;

    // we don't have audio focus, and can't duck (play at a low volume)
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    // we don't have focus, but can duck (play at a low volume)
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    // we have full audio focus
    private static final int AUDIO_FOCUSED = 2;

    private final Context mContext;
    /**
     * Created but not acquired in the constructor; it is acquired after each source is prepared
     * and dropped by relaxResources.
     */
    private final WifiManager.WifiLock mWifiLock;
    private PlaybackListener.Callback mCallback;
    /**
     * When true, configMediaPlayerState starts or resumes playback once focus allows it. play()
     * and a non-duck focus loss during playback set it; configMediaPlayerState, end of media and
     * errors clear it.
     */
    private boolean mPlayOnFocusGain;
    /**
     * The id of the podcast whose progress is being tracked. Its value stays the same while
     * PlayerManager.isAdverPlaying() is true, even if a different id is played.
     */
    private volatile String mCurrentMediaId;
    /**
     * Last known position in milliseconds. It is the fallback when no player exists and the target
     * that handleMediaAfterAdvIsFinished and checkMediaPosition seek back to.
     */
    private volatile long mCurrentPosition;
    /**
     * Lower bound for setCurrentStreamPosition, in milliseconds. It is set from the stored
     * listened position, from seekTo and from checkMediaPosition's seek, and it is zeroed on a
     * media change or end of media.
     */
    private volatile long mLastListenedPosition;


    private static MediaMetaData lastPlayedMediaData;
    /**
     * The PlaybackStateCompat value reported to the callback. It is kept separately from the
     * player's own Player.STATE_* value.
     */
    private int mState;
    /**
     * Set by seekTo while not playing and cleared by play(). While it is true, a READY event
     * leaves mState unchanged, so a seek during pause stays paused.
     */
    private volatile boolean isSeekingWhilePaused = false;

    /**
     * Built once and shared by every instance; after creation it is never set back to null.
     */
    public static SimpleExoPlayer exoMediaPlayer;

    // Type of audio focus we have:
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private final AudioManager mAudioManager;

    /**
     * When true, a non-duck focus loss marks playback for resumption even if mState is not
     * PLAYING; that loss also clears it.
     */
    Boolean isInterruptedByCall = false;

    AudioPlaybackListener(Context context) {
        this.mContext = context;
        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final WifiManager wifiManager = (WifiManager)context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        this.mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "dmAudioStreaming_Lock");
        this.mState = PlaybackStateCompat.STATE_NONE;
        // Builds the shared player on first use and registers this instance as its listener.
        createMediaPlayerIfNeeded();
    }

    @Override
    public void start() {}

    @Override
    public void stop(boolean notifyListeners) {
        // Marks the state stopped, optionally notifies the callback, abandons focus and drops the
        // Wi-Fi lock.
        LogUtils.INSTANCE.log(TAG,"stop. is called" +mAudioFocus);
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        // The position is read before the player is stopped so the cached value reflects where
        // listening ended.
        mCurrentPosition = getCurrentStreamPosition();
        // The audio ends with the stop; play() rebuilds the source from the stopped state.
        if (exoMediaPlayer != null) {
            exoMediaPlayer.stop();
        }
        // Give up Audio focus
        giveUpAudioFocus();
        LogUtils.INSTANCE.log(TAG, "podcast stop() is called");
        // Relax all resources
        relaxResources();
    }

    /**
     * Returns 0 without a player; otherwise ExoPlayer's duration, which can be C.TIME_UNSET while
     * the duration is not yet known.
     */
    long getTrackDuration(){
        return exoMediaPlayer==null?0:exoMediaPlayer.getDuration();
    }
    @Override
    public void setState(int state) {
        this.mState = state;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return exoMediaPlayer != null && exoMediaPlayer.isPlaying();
    }

    @Override
    public long getCurrentStreamPosition() {
        // Uses the live player position whenever the shared player exists, so the cached value is
        // only the fallback. The value is narrowed through int.
        return exoMediaPlayer != null ? (int) exoMediaPlayer.getCurrentPosition() : mCurrentPosition;
    }

    /**
     * Returns the cached position without querying the player.
     */
    public long getMyCurrentLocalStreamPosition() {
        return mCurrentPosition;
    }


    @Override
    public void updateLastKnownStreamPosition() {
        if (exoMediaPlayer != null)
            mCurrentPosition = exoMediaPlayer.getCurrentPosition();
    }

    @Override
    public void play(MediaMetaData item, Boolean withError) {
        // Set before focus is requested so a resume through configMediaPlayerState actually starts
        // playback.
        mPlayOnFocusGain = true;
        isSeekingWhilePaused = false;
        // Sets mAudioFocus, which configMediaPlayerState reads on the resume path.
        tryToGetAudioFocus();
        final Boolean mediaHasChanged;
        String mediaId = item.getMediaId();
        // A different id does not count as a change while PlayerManager.isAdverPlaying() is true,
        // so progress is neither saved nor reset in that case.
        mediaHasChanged = !TextUtils.equals(mediaId, mCurrentMediaId) && !PlayerManager.INSTANCE.isAdverPlaying();


        LogUtils.INSTANCE.log(TAG, "play mediaHasChanged." + mediaHasChanged);
        LogUtils.INSTANCE.log(TAG, "play mCurrentMediaId." + mCurrentMediaId);
        LogUtils.INSTANCE.log(TAG, "play mediaId." + mediaId);
        LogUtils.INSTANCE.log(TAG, "mCurrentPosition." + mCurrentPosition);
        if (mediaHasChanged) {
            LogUtils.INSTANCE.log(TAG, "play media has changed. called");
            if (PlayerManager.INSTANCE.getPreviousPodcast() != null) {
                // Saves the outgoing podcast at the cached position before the reset. For example,
                // switching from id "12" at 30000 ms to "15" stores "12" at 30000, zeroes both
                // positions and sets mCurrentMediaId to "15".
                DataManager.INSTANCE.addListenedPodcast(PlayerManager.INSTANCE.getPreviousPodcast(), mCurrentPosition, System.currentTimeMillis());
            }
            mCurrentPosition = 0;
            mLastListenedPosition = 0;
            mCurrentMediaId = mediaId;
            // Shifts the current podcast into the previous slot, so the next media change saves
            // progress for this one.
            PlayerManager.INSTANCE.setPreviousPodcast(PlayerManager.INSTANCE.getGetCurrentPodcast());
        }

        // Resuming in place needs a paused state, the same media and an existing player that is not
        // idle (a failed stream leaves it idle); anything else rebuilds the source from scratch.
        if (mState == PlaybackStateCompat.STATE_PAUSED && !mediaHasChanged && !(exoMediaPlayer == null)
                && exoMediaPlayer.getPlaybackState() != Player.STATE_IDLE) {
            LogUtils.INSTANCE.log(TAG, "play configMediaPlayerState. working");
            configMediaPlayerState();
        } else {

            // Release everything and create a media player from the beginning with setup the item to play
            mState = PlaybackStateCompat.STATE_STOPPED;
            relaxResources();

            // create source
            String source = item.getMediaUrl();
            if (source != null) {
                // Spaces in the URL are percent-encoded before Uri.parse.
                source = source.replaceAll(" ", "%20");
            }
            if (!PlayerManager.INSTANCE.isAdverPlaying()) {
                final String threadSafeSource = source;
                // mediaId must parse as a decimal int; otherwise parseInt throws here, before any
                // lookup starts. The lookup runs on the IO scheduler and delivers its result on
                // the main thread, so play() returns before the source is set.
                DataManager.INSTANCE.getListenedPodcastById(Integer.parseInt(mediaId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<ListenedPodcastsEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(ListenedPodcastsEntity listenedPodcast) {
                        LogUtils.INSTANCE.log(TAG, "getListenedPodcastById() is called with value " + listenedPodcast.getPodcast().getDurationListenedInMillis());
                        playPodcastAfterCheckingIfPlayedBefore(threadSafeSource, listenedPodcast.getPodcast().getDurationListenedInMillis());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // With no stored record, a 0 is passed, which keeps the current
                        // mCurrentPosition: 0 after a media change, or the earlier position for
                        // the same media.
                        playPodcastAfterCheckingIfPlayedBefore(threadSafeSource, 0);
                    }
                });
            } else {
                // While PlayerManager.isAdverPlaying() is true, no stored position is looked up
                // and playback starts from the cached position.
                playPodcastAfterCheckingIfPlayedBefore(source, 0);
            }
        }

    }

    /**
     * This method does not seek. Preparing starts at 0, and setPlayWhenReady(true) then triggers
     * onPlayWhenReadyChanged, whose handleMediaAfterAdvIsFinished seeks to the cached position.
     * For example, a stored 45000 sets both positions to 45000; the player sits at 0, the gap
     * exceeds 1000 ms, and it seeks to 45000.
     */
    public void playPodcastAfterCheckingIfPlayedBefore(String source, long lastPositionListened) {
        mLastListenedPosition = lastPositionListened;
        // A stored value of 0 means no saved progress, so the existing cached position is kept
        // rather than overwritten.
        mCurrentPosition = lastPositionListened == 0 ? mCurrentPosition : lastPositionListened;
        LogUtils.INSTANCE.log(TAG, "playPodcastAfterCheckingIfPlayedBefore() is called with mCurrentPosition " + mCurrentPosition);
        try {
            createMediaPlayerIfNeeded();

            mState = PlaybackStateCompat.STATE_BUFFERING;
            // Downloaded podcasts are read through the application's cache data source factory;
            // all other podcasts stream through buildMediaSource.
            if(PlusUserUtils.INSTANCE.isPodcastDownloaded(mCurrentMediaId)){
                final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(PoduApplication.Companion.getCacheDataSourceFactory())
                        .createMediaSource(MediaItem.fromUri(Uri.parse(source)));
                exoMediaPlayer.setMediaSource(mediaSource);
            }else {
                final MediaSource mediaSource = buildMediaSource(Uri.parse(source));
                exoMediaPlayer.setMediaSource(mediaSource);
            }

            exoMediaPlayer.prepare();
            exoMediaPlayer.setPlayWhenReady(true);
            // Acquired only after prepare() and play-when-ready have been set, so an exception in
            // those steps skips the lock.
            mWifiLock.acquire();

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }

        } catch (Exception e) {
            LogUtils.INSTANCE.log(TAG, "Exception playing song" + e.getLocalizedMessage());
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void pause(Boolean changeFocusState) {
        try {
            LogUtils.INSTANCE.log(TAG, "pause. is called outer" + mAudioFocus);
            // The player is touched only in PLAYING, PAUSED or BUFFERING. In every other case the
            // method still forces PAUSED and reports it below.
            if (mState == PlaybackStateCompat.STATE_PLAYING ||
                    mState == PlaybackStateCompat.STATE_PAUSED || mState == PlaybackStateCompat.STATE_BUFFERING) {

                if (exoMediaPlayer != null && exoMediaPlayer.isPlaying()) {
                    // Progress is saved only when audio was actually playing, so a pause during
                    // buffering writes nothing.
                    mCurrentPosition = exoMediaPlayer.getCurrentPosition();

                    LogUtils.INSTANCE.log(TAG, "podcast pause() is called with position = " + mCurrentPosition);

                    if (PlayerManager.INSTANCE.getGetCurrentPodcast() != null) {
                        DataManager.INSTANCE.addListenedPodcast(PlayerManager.INSTANCE.getGetCurrentPodcast(), mCurrentPosition, System.currentTimeMillis());
                    }
                    LogUtils.INSTANCE.log(TAG, "pause. is called inner" + mAudioFocus);
                    exoMediaPlayer.setPlayWhenReady(false);
                    if (changeFocusState) {
                        mPlayOnFocusGain = false;
                    }
                } else if (exoMediaPlayer != null && exoMediaPlayer.getPlayWhenReady()) {
                    // Still buffering after play: without this it would start once buffered.
                    exoMediaPlayer.setPlayWhenReady(false);
                    if (changeFocusState) {
                        mPlayOnFocusGain = false;
                    }
                }

                // Relax all resources
                relaxResources();
            }
            // Set and reported whether or not the player was touched.
            mState = PlaybackStateCompat.STATE_PAUSED;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }
        } catch (IllegalStateException e) {
            LogUtils.INSTANCE.log(TAG, "Exception pause IllegalStateException");
            e.printStackTrace();
        }
    }

    @Override
    public void clearPlayer() {
        try {
            LogUtils.INSTANCE.log(TAG, "clearPlayer. is called outer" + mAudioFocus);
            // Unlike pause(), this acts only in PLAYING and saves no progress.
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                if (exoMediaPlayer != null && exoMediaPlayer.isPlaying()) {
                    LogUtils.INSTANCE.log(TAG, "clearPlayer. is called inner" + mAudioFocus);
                    exoMediaPlayer.setPlayWhenReady(false);
                    mCurrentPosition = exoMediaPlayer.getCurrentPosition();
                }
                // Relax all resources
                relaxResources();
            }
            mState = PlaybackStateCompat.STATE_PAUSED;
            if (mCallback != null) {
                // Reports the value 1000 to the callback instead of mState.
                mCallback.onPlaybackStatusChanged(1000);
            }
        } catch (IllegalStateException e) {
            LogUtils.INSTANCE.log(TAG, "Exception pause IllegalStateException");
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int position) {
        LogUtils.INSTANCE.log(TAG, "seekTo called with " + position);
        // Raising or lowering the floor to the seek target means setCurrentStreamPosition cannot
        // report less than the position just sought. For example, after seekTo(60000), a later
        // setCurrentStreamPosition(58000) keeps 60000.
        mLastListenedPosition = position;
        if (exoMediaPlayer == null) {

            // Without a player, only the cached position changes and the callback is not notified.
            mCurrentPosition = position;
        } else {
            if (exoMediaPlayer.isPlaying()) {
                // While playing, the state becomes BUFFERING until the READY event sets PLAYING
                // again.
                mState = PlaybackStateCompat.STATE_BUFFERING;

            } else {
                // In case we are in pause state already, and then we seek, we need to mark ourselves as not paused.
                isSeekingWhilePaused = true;
            }
            mCurrentPosition = position;
            exoMediaPlayer.seekTo(position);
            // The new position is persisted immediately, before the seek completes.
            updateListenedCachedPodcastProgress();
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }
        }
    }

    /**
     * Stores the current podcast at the cached position with the wall-clock time; nothing is saved
     * when there is no current podcast.
     */
    private void updateListenedCachedPodcastProgress(){
        if(PlayerManager.INSTANCE.getGetCurrentPodcast()!=null){
            DataManager.INSTANCE.addListenedPodcast(PlayerManager.INSTANCE.getGetCurrentPodcast(), mCurrentPosition, System.currentTimeMillis());
        }
    }
    @Override
    public void updateSpeedRate(float rate) {
        try {
            // The speed is applied only on API 23 and above. PlaybackParameters(rate) changes the
            // speed and keeps the pitch at 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (exoMediaPlayer != null) {
                    exoMediaPlayer.setPlaybackParameters(new PlaybackParameters(rate));
                }
            }
        } catch (Exception e) {
            // Any exception from applying the rate is printed and ignored, leaving the previous
            // speed in effect.
            e.printStackTrace();
        }
    }

    @Override
    public void setCallback(PlaybackListener.Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Set the latest playback position (in milliseconds) of the current media item.
     */
    @Override
    public void setCurrentStreamPosition(long pos) {
        // Never moves below mLastListenedPosition. For example, with a floor of 45000, pos 10000
        // stores 45000, while pos 50000 stores 50000.
        this.mCurrentPosition = Math.max(mLastListenedPosition,pos);
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        this.mCurrentMediaId = mediaId;
    }

    @Override
    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        LogUtils.INSTANCE.log(TAG, "tryToGetAudioFocus");
        // The request returns only granted or not granted, so this sets FOCUSED or
        // NO_FOCUS_NO_DUCK; the ducking state comes only from onAudioFocusChange.
        final int result = mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_FOCUSED;
        } else {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Stop the system audio focus.
     */
    void giveUpAudioFocus() {
        LogUtils.INSTANCE.log(TAG, "giveUpAudioFocus");
        // mAudioFocus is cleared only when the system grants the abandon request; otherwise the
        // old value is kept.
        if (mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    private void configMediaPlayerState() {
        LogUtils.INSTANCE.log(TAG, "configMediaPlayerState.outer, mAudioFocus=" + mAudioFocus);
        // Without focus, playback is paused only if mState is PLAYING. Using pause(false) keeps
        // the resume flag for when focus returns.
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck, we have to pause,
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                LogUtils.INSTANCE.log(TAG, "configMediaPlayerState. inner=" + mAudioFocus);
                pause(false);
            }
        } else {  // we have audio focus:
            // Ducking lowers the volume to 0.2 but keeps playback going; full focus restores 1.0.
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                exoMediaPlayer.setVolume(VOLUME_DUCK);
            } else {
                if (exoMediaPlayer != null) {
                    exoMediaPlayer.setVolume(VOLUME_NORMAL);
                }
            }
            LogUtils.INSTANCE.log(TAG, "configMediaPlayerState before mPlayOnFocusGain. state " + mState);

            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                LogUtils.INSTANCE.log(TAG, "configMediaPlayerState has mPlayOnFocusGain. seeking to " + mCurrentPosition);
                // Playback is started only if the player is idle from the listener's view and
                // PlayerManager.isAdverPlaying() is false. The flag is cleared below even when
                // nothing starts.
                if (exoMediaPlayer != null && !exoMediaPlayer.isPlaying() && !PlayerManager.INSTANCE.isAdverPlaying()) {
                    LogUtils.INSTANCE.log(TAG, "configMediaPlayerState startMediaPlayer. seeking to " + mCurrentPosition);
                    checkMediaPosition(true);
                }
                mPlayOnFocusGain = false;
            }
        }
        // The callback hears the resulting state on every path, including when nothing changed.
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    /**
     * If the player is within 1000 ms of the cached position, it starts playing and the state
     * becomes PLAYING. Otherwise it seeks to the cached position and reports BUFFERING without
     * changing play-when-ready. For example, cached 120000 with the player at 119400 plays, while
     * the player at 118500 seeks.
     */
    private void checkMediaPosition(boolean withChangePlayer) {
        if (isCurrentPositionCorrect()) {
            LogUtils.INSTANCE.log(TAG, "configMediaPlayerState startMediaPlayer AND play. player start " + mCurrentPosition);
            if (withChangePlayer)
                exoMediaPlayer.setPlayWhenReady(true);
            mState = PlaybackStateCompat.STATE_PLAYING;
        } else {
            LogUtils.INSTANCE.log(TAG, "configMediaPlayerState startMediaPlayer. player seek " + mCurrentPosition);
            // The seek target also becomes the floor for setCurrentStreamPosition.
            mLastListenedPosition = mCurrentPosition;
            exoMediaPlayer.seekTo((int) mCurrentPosition);
            mState = PlaybackStateCompat.STATE_BUFFERING;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtils.INSTANCE.log(TAG, "onAudioFocusChange. focusChange=" + focusChange);
        // Gaining focus only records it; configMediaPlayerState at the end restores the volume
        // and, if mPlayOnFocusGain is set, starts playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus:
            mAudioFocus = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            LogUtils.INSTANCE.log(TAG, "onAudioFocusChange.  will lose it focusChange=" + focusChange);
            // We have lost focus. If we can duck (low playback volume), we can keep playing.
            // Otherwise, we need to pause the playback.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            // If we are playing, we need to reset media player by calling configMediaPlayerState
            // with mAudioFocus properly set.
            if (mState == PlaybackStateCompat.STATE_PLAYING || isInterruptedByCall) {
                if (!canDuck) {
                    LogUtils.INSTANCE.log(TAG, "onAudioFocusChange.  will lose it AND canDuck focusChange=" + focusChange);
                    isInterruptedByCall = false;
                    // Playback paused by the loss resumes when focus returns.
                    mPlayOnFocusGain = true;
                }
            }
        } else {
            LogUtils.INSTANCE.log(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        // Runs for every callback, including unsupported values, so the player always matches the
        // stored focus state afterwards.
        configMediaPlayerState();
    }

    /**
     * Ensures that the MediaPlayer exists and holds a lock so we cannot be killed.
     */
    private void createMediaPlayerIfNeeded() {
        LogUtils.INSTANCE.log(TAG, "createMediaPlayerIfNeeded. needed? " + (exoMediaPlayer == null));
        // A renderers factory is created on every call, but it is used only when the player is
        // first built.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);

        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        if (exoMediaPlayer == null) {
            exoMediaPlayer = new SimpleExoPlayer.Builder(mContext, renderersFactory).
                    setTrackSelector(new DefaultTrackSelector(mContext))
                    .build();
            // WAKE_MODE_NETWORK makes ExoPlayer hold a wake lock and a Wi-Fi lock while it is
            // playing.
            exoMediaPlayer.setWakeMode(C.WAKE_MODE_NETWORK);

        }
        // Every instance listens to the shared player; removing first keeps it registered once.
        exoMediaPlayer.removeListener(this);
        exoMediaPlayer.addListener(this);
    }

    /**
     * Releases the Wi-Fi lock held while streaming.
     */
    private void relaxResources() {
        // The player itself is kept; only this instance's Wi-Fi lock is dropped. The isHeld check
        // avoids releasing a lock that is not held.
        LogUtils.INSTANCE.log(TAG, "relaxResources. releaseMediaPlayer");
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }


    @Override
    public void onPlaybackStateChanged(int playbackState) {
        LogUtils.INSTANCE.log(TAG, "onPlayerStateChanged. playbackState = " + playbackState);
        switch (playbackState) {
            case Player.STATE_ENDED:
                // At the end of media, progress is reset and the finished podcast leaves the
                // queue, unless PlayerManager.isAdverPlaying() is true. The callback then hears
                // STOPPED followed by onCompletion.
                mState = PlaybackStateCompat.STATE_STOPPED;
                if (!PlayerManager.INSTANCE.isAdverPlaying()) {
                    mPlayOnFocusGain = false;
                    mCurrentPosition = 0;
                    mLastListenedPosition = 0;
                    PlayerManager.INSTANCE.removeFinishedPodcastFromQueue(PlayerManager.INSTANCE.getGetCurrentPodcast());
                }
                mCallback.onPlaybackStatusChanged(mState);
                mCallback.onCompletion();
                break;
            case Player.STATE_IDLE:
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_READY:
                // A seek made while paused ends in READY, and this keeps that from being reported
                // as PLAYING.
                if (isSeekingWhilePaused)
                    break;
                // Seeks back to the cached position when the player is more than 1000 ms away from
                // it, for example after a source rebuild that started at 0.
                handleMediaAfterAdvIsFinished();
                // Paused while it was still buffering: it stays PAUSED.
                if (!exoMediaPlayer.getPlayWhenReady())
                    break;
                mState = PlaybackStateCompat.STATE_PLAYING;
                mCallback.onPlaybackStatusChanged(mState);
                if (!PlayerManager.INSTANCE.isAdverPlaying()) {
                    // The user's saved playback speed is reapplied every time playback becomes
                    // ready, except while PlayerManager.isAdverPlaying() is true.
                    float playbackSpeed = SharedPref.INSTANCE.getFloatFromSharedPrefs(Constants.USER_PLAYBACK_SPEED_KEY);
                    updateSpeedRate(playbackSpeed);
                }
                break;
            default:
                mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_ERROR);
                break;
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        LogUtils.INSTANCE.log(TAG, "onPlayWhenReadyChanged. playWhenReady = " + playWhenReady);
        // The state follows play-when-ready rather than actual output, so PLAYING is reported even
        // while the player is still buffering.
        if (playWhenReady) {
            handleMediaAfterAdvIsFinished();
            mState = PlaybackStateCompat.STATE_PLAYING;
            mCallback.onPlaybackStatusChanged(mState);
            if (!PlayerManager.INSTANCE.isAdverPlaying()) {
                float playbackSpeed = SharedPref.INSTANCE.getFloatFromSharedPrefs(Constants.USER_PLAYBACK_SPEED_KEY);
                updateSpeedRate(playbackSpeed);
            }
        } else {
            mState = PlaybackStateCompat.STATE_PAUSED;
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    /**
     * Seeks only when PlayerManager.isAdverPlaying() is false and the positions differ by more
     * than 1000 ms; smaller gaps are left alone.
     */
    private void handleMediaAfterAdvIsFinished() {
        LogUtils.INSTANCE.log(TAG, " mCurrentPosition = " + mCurrentPosition + " exoMediaPlayer.getCurrentPosition() = " + exoMediaPlayer.getCurrentPosition());

        if (!PlayerManager.INSTANCE.isAdverPlaying() && isCurrentPositionWrong()) {
            LogUtils.INSTANCE.log(TAG, "will seek to position after ad");
            exoMediaPlayer.seekTo((int) mCurrentPosition);
        }
    }

    /**
     * A gap of exactly 1000 ms is neither wrong here nor correct below, so it neither seeks here
     * nor starts playback in checkMediaPosition.
     */
    private boolean isCurrentPositionWrong() {
        return Math.abs(mCurrentPosition - exoMediaPlayer.getCurrentPosition()) > 1000;
    }

    private boolean isCurrentPositionCorrect() {
        return Math.abs(mCurrentPosition - exoMediaPlayer.getCurrentPosition()) < 1000;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Network sources identify themselves with the user agent "Podu_player".
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(mContext, "Podu_player");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }


    @Override
    public void onPlayerError(PlaybackException error) {
        if (mCallback != null) {
            LogUtils.INSTANCE.log(TAG, "Media player error: has mCallBack" + error.getLocalizedMessage());
            // The flag is cleared first so a later focus gain does not restart a failed stream.
            // The player is left idle, so the next play() rebuilds the source instead of resuming.
            // Nothing happens when no callback is set.
            mPlayOnFocusGain = false;
            pause(true);
            mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PAUSED);
        }
    }
}
