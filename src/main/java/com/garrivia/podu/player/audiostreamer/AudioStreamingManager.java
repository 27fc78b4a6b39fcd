package com.garrivia.podu.player.audiostreamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garrivia.podu.R;
import com.garrivia.podu.data.DataManager;
import com.garrivia.podu.data.models.Podcast;
import com.garrivia.podu.utils.Constants;
import com.garrivia.podu.utils.ExtensionsKt;
import com.garrivia.podu.utils.LogUtils;
import com.garrivia.podu.utils.ParcelableUtil;
import com.garrivia.podu.utils.PlayerManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * The one streaming manager of the app: owns the AudioPlaybackListener (ExoPlayer), is its
 * callback, and reports player events to the subscribed screen. Which podcast comes next or before
 * is PlayerManager's list; the media list given here only numbers the callbacks.
 */
public class AudioStreamingManager extends StreamingManager implements PlaybackListener.Callback {

    private static final String TAG = "PODU_STREAMING";
    private static final String NOTIFICATION_CHANNEL_ID = "Podcast_Player_Channel_Id";
    private static final int NOTIFICATION_ID = 100;

    private static volatile AudioStreamingManager instance;

    private final Context context;
    private final AudioPlaybackListener audioPlayback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CurrentSessionCallback currentSessionCallback;
    private List<MediaMetaData> mediaList = new ArrayList<>();
    private MediaMetaData currentAudio;
    private int index = -1;
    private boolean playMultiple;

    public int mLastPlaybackState = PlaybackStateCompat.STATE_NONE;
    public boolean showPlayerNotification;
    public PendingIntent pendingIntent;

    /**
     * Reports the position every UPDATE_DELAY_DURATION ms while playing. Outside an ad the position
     * is also kept as the podcast's last known one, which is what gets saved when the media changes.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long position = audioPlayback.getCurrentStreamPosition();
            if (!PlayerManager.INSTANCE.isAdverPlaying()) {
                audioPlayback.setCurrentStreamPosition(position);
            }
            if (currentSessionCallback != null) {
                currentSessionCallback.currentSeekBarPosition((int) position);
            }
            handler.postDelayed(this, Constants.UPDATE_DELAY_DURATION);
        }
    };

    private AudioStreamingManager(Context context) {
        this.context = context.getApplicationContext();
        audioPlayback = new AudioPlaybackListener(this.context);
        audioPlayback.setCallback(this);
    }

    public static AudioStreamingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioStreamingManager.class) {
                if (instance == null) {
                    instance = new AudioStreamingManager(context);
                }
            }
        }
        return instance;
    }

    public void subscribesCallBack(CurrentSessionCallback callback) {
        this.currentSessionCallback = callback;
    }

    public void unSubscribeCallBack(CurrentSessionCallback callback) {
        if (currentSessionCallback == callback) {
            currentSessionCallback = null;
        }
    }

    public void setMediaList(List<MediaMetaData> mediaList) {
        this.mediaList = new ArrayList<>(mediaList);
    }

    /**
     * With playMultiple off, a finished episode just stops instead of moving to the next one.
     */
    public void setPlayMultiple(boolean playMultiple) {
        this.playMultiple = playMultiple;
    }

    public boolean isPlaying() {
        return audioPlayback.isPlaying();
    }

    public long getTrackDuration() {
        return audioPlayback.getTrackDuration();
    }

    public void updatePlaybackSpeed(float speed) {
        audioPlayback.updateSpeedRate(speed);
    }

    /**
     * Plays an item that is not the current podcast (an ad) at the given rate; the current podcast
     * stays as it is, to be played again after it.
     */
    public void playMediaWithSpeedRate(MediaMetaData metaData, float speedRate) {
        audioPlayback.play(metaData, false);
        audioPlayback.updateSpeedRate(speedRate);
    }

    /**
     * A new podcast is first handed to PlayerManager, which counts the play and may start its ad;
     * the podcast itself plays here unless the ad took the player. The same podcast again resumes.
     */
    @Override
    public void onPlay(MediaMetaData metaData) {
        if (metaData == null) {
            return;
        }
        index = indexInMediaList(metaData);
        boolean isNewMedia = currentAudio == null || !TextUtils.equals(currentAudio.getMediaId(), metaData.getMediaId());
        currentAudio = metaData;
        if (!isNewMedia || !PlayerManager.INSTANCE.playAdvertisementFirst()) {
            audioPlayback.play(currentAudio, false);
        }
        if (currentSessionCallback != null) {
            currentSessionCallback.playCurrent(index, currentAudio);
        }
    }

    @Override
    public void onPause() {
        audioPlayback.pause(true);
    }

    @Override
    public void onStop() {
        audioPlayback.stop(true);
    }

    @Override
    public void onSeekTo(long position) {
        audioPlayback.seekTo((int) position);
        if (!audioPlayback.isPlaying() && currentSessionCallback != null) {
            currentSessionCallback.updateProgressViewsEvenIfPaused((int) position);
        }
    }

    @Override
    public int lastSeekPosition() {
        return (int) audioPlayback.getCurrentStreamPosition();
    }

    @Override
    public void onNextNumberOfSeconds() {
        onSeekTo(audioPlayback.getCurrentStreamPosition() + Constants.TIME_MILLIS_30_SECONDS);
    }

    @Override
    public void onPrevNumberOfSeconds() {
        onSeekTo(Math.max(0, audioPlayback.getCurrentStreamPosition() - Constants.TIME_MILLIS_10_SECONDS));
    }

    /**
     * The subscribed screen plays the podcast PlayerManager moved to; without one it plays here.
     */
    @Override
    public void onSkipToNext() {
        Podcast next = PlayerManager.INSTANCE.skipToNextPodcast();
        if (next != null) {
            MediaMetaData metaData = ExtensionsKt.toMediaMetaData(next);
            if (currentSessionCallback != null) {
                currentSessionCallback.playNext(PlayerManager.INSTANCE.getIndexOfPlayingPodcast(), metaData);
            } else {
                onPlay(metaData);
            }
        }
    }

    @Override
    public void onSkipToPrevious() {
        Podcast previous = PlayerManager.INSTANCE.skipToPreviousPodcast();
        if (previous != null) {
            MediaMetaData metaData = ExtensionsKt.toMediaMetaData(previous);
            if (currentSessionCallback != null) {
                currentSessionCallback.playPrevious(PlayerManager.INSTANCE.getIndexOfPlayingPodcast(), metaData);
            } else {
                onPlay(metaData);
            }
        }
    }

    /**
     * Queues the episode with ExoPlayer's download manager; the podcast travels as the request data
     * so PodcastDownloadService can store it when the download ends.
     */
    public void downloadPodcast(Podcast podcast) {
        DownloadRequest request = new DownloadRequest.Builder(String.valueOf(podcast.getId()), Uri.parse(podcast.getPodcast_url()))
                .setData(ParcelableUtil.marshall(podcast))
                .build();
        DownloadService.sendAddDownload(context, PodcastDownloadService.class, request, false);
    }

    public void removeDownloadPodcast(Podcast podcast) {
        DownloadService.sendRemoveDownload(context, PodcastDownloadService.class, String.valueOf(podcast.getId()), false);
        DataManager.INSTANCE.removeDownloadedPodcast(podcast.getId());
    }

    private int indexInMediaList(MediaMetaData metaData) {
        for (int i = 0; i < mediaList.size(); i++) {
            if (TextUtils.equals(mediaList.get(i).getMediaId(), metaData.getMediaId())) {
                return i;
            }
        }
        return -1;
    }

    /*
     * PlaybackListener.Callback
     */

    /**
     * An ended ad goes back to its podcast. An ended episode moves on, unless the sleep timer was
     * set to the end of this episode.
     */
    @Override
    public void onCompletion() {
        if (PlayerManager.INSTANCE.isAdverPlaying()) {
            if (currentSessionCallback != null) {
                currentSessionCallback.playSongComplete();
            }
            PlayerManager.INSTANCE.onAdvertisementCompleted();
        } else if (PlayerManager.INSTANCE.getSelectedPlayerSleepOption() == Constants.TIMER_SLEEP_END) {
            PlayerManager.INSTANCE.setSelectedPlayerSleepOption(Constants.TIMER_SLEEP_STOP);
        } else if (playMultiple) {
            // The screen's playSongComplete skips to the next podcast itself.
            if (currentSessionCallback != null) {
                currentSessionCallback.playSongComplete();
            } else {
                onSkipToNext();
            }
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        mLastPlaybackState = state;
        handler.removeCallbacks(progressUpdater);
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            handler.post(progressUpdater);
        }
        if (currentSessionCallback != null) {
            currentSessionCallback.updatePlaybackState(state, false);
        }
        if (showPlayerNotification && currentAudio != null) {
            showNotification(state);
        }
    }

    @Override
    public void onError(String error) {
        LogUtils.INSTANCE.log(TAG, "playback error " + error);
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        // The current item is tracked by onPlay; nothing more to keep here.
    }

    /**
     * A plain notification with the podcast's title that opens the screen given in pendingIntent;
     * it can only be swiped away while not playing.
     */
    private void showNotification(int state) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_pudo)
                .setContentTitle(currentAudio.getMediaTitle())
                .setContentText(currentAudio.getMediaArtist())
                .setContentIntent(pendingIntent)
                .setOngoing(state == PlaybackStateCompat.STATE_PLAYING)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
