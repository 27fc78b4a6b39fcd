/*
 * Plays IMA audio ads through the app's own streaming player and returns to the podcast when the
 * ads end or fail. requestAds builds a loader with a companion slot in the advertisement view, IMA
 * hands back an AdsManager through onAdsManagerLoaded, and the LOADED event starts it. IMA then
 * drives the inner ImaVideoAdPlayer: its playAd streams the ad URL through the app's streaming
 * manager, ImaListener turns ExoPlayer state changes into IMA callbacks, and ImaProgressTracker
 * reports progress once a second. The shared PlayerManager flags record whether an ad is playing
 * and whether it may be skipped. init must run before requestAds, since it sets the view and the
 * tracker.
 */
package com.garrivia.podu.player.audiostreamer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrivia.podu.R;
import com.garrivia.podu.data.models.states.CustomAudioAd;
import com.garrivia.podu.utils.PlayerManager;
import com.garrivia.podu.utils.PoduAdsManager;
import com.garrivia.podu.views.AdvertisementView;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as error and loaded listener on each loader it builds, and as error and event
 * listener on each manager it receives.
 */
public final class ImaService
        implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener,
        AdsLoader.AdsLoadedListener {

    private static final String LOGGING_TAG = "ImaService";
    /**
     * Width and height, 300 by 250, handed to the companion slot's setSize.
     */
    private static final int AD_VIEW_WIDTH = 300;
    private static final int AD_VIEW_HEIGHT = 250;

    /**
     * Replaced on each requestAds and may be null; the progress provider, getAdProgress and
     * getVolume fall back when it is.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * A new loader is built on every requestAds, replacing the previous one in this field.
     */
    private AdsLoader adsLoader;
    private AdvertisementView adView;
    /**
     * Null until onAdsManagerLoaded and again after ALL_ADS_COMPLETED; skipAd uses that to choose
     * between skipping and resuming the podcast.
     */
    private AdsManager adsManager;

    //VideoAdPlayer
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>();
    /**
     * Given to the audio display container, so IMA drives ad playback through it.
     */
    public ImaVideoAdPlayer imaVideoAdPlayer = new ImaVideoAdPlayer();

    /**
     * The media of the last ad played; playAd compares it by identity to tell a resume from a new
     * ad.
     */
    private AdMediaInfo currentAd;
    private final ImaSdkFactory sdkFactory;
    private final ImaSdkSettings imaSdkSettings;
    /**
     * Null until init.
     */
    private ImaProgressTracker progressTracker;
    // One listener for every request: a player holds a listener once, however often it is added.
    private final ImaListener imaListener = new ImaListener();

    public ImaService() {
        sdkFactory = ImaSdkFactory.getInstance();
        imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
    }

    public void init(AdvertisementView adView) {
        this.adView = adView;
        progressTracker = new ImaProgressTracker(imaVideoAdPlayer);
    }

    /**
     * Clears the skippable flag, builds a fresh loader, hooks the ExoPlayer listener and sends the
     * ad tag request; the answer arrives later through onAdsManagerLoaded or onAdError.
     */
    public void requestAds(String adTagUrl, SimpleExoPlayer exoPlayer, Context context) {
        PlayerManager.INSTANCE.setCurrentAdShouldBeSkipped(false);
        setupAdsLoader(adView, context);

        this.exoPlayer = exoPlayer;
        if (exoPlayer != null) {
            exoPlayer.addAnalyticsListener(imaListener);
        }

        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        // IMA polls this to learn the content position; values are ExoPlayer milliseconds, and
        // without a player the time is not ready.
        request.setContentProgressProvider(() -> this.exoPlayer == null
                ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
                : new VideoProgressUpdate(this.exoPlayer.getCurrentPosition(),
                        this.exoPlayer.getDuration()));
        // Playback is started by the LOADED handler calling start, not automatically, and with
        // sound.
        request.setAdWillAutoPlay(false);
        request.setAdWillPlayMuted(false);

        adsLoader.requestAds(request);
        // Only a manager kept from an earlier request can be held here; the manager for this
        // request arrives later.
        if (adsManager != null) {
            adsManager.start();
        }
    }

    /**
     * The view must contain R.id.companionView, which hosts the 300 by 250 companion ad.
     */
    private void setupAdsLoader(AdvertisementView adContainerFrameLayout,
                                Context context) {
        ImaSdkFactory factory = ImaSdkFactory.getInstance();

        AdDisplayContainer adDisplayContainer =
                ImaSdkFactory.createAudioAdDisplayContainer(context,
                        imaVideoAdPlayer);
        CompanionAdSlot companionAdSlot = factory.createCompanionAdSlot();
        // A click is recorded only once setCurrentAdInfo has stored a custom ad, which happens on
        // LOADED.
        companionAdSlot.addClickListener(() -> {
            if (PoduAdsManager.INSTANCE.getCurrentCustomAd() != null) {
                PoduAdsManager.INSTANCE.recordAdAction(
                        PoduAdsManager.INSTANCE.getCurrentCustomAd().getId());
            }
        });
        companionAdSlot.setContainer(adContainerFrameLayout.findViewById(R.id.companionView));
        companionAdSlot.setSize(AD_VIEW_WIDTH, AD_VIEW_HEIGHT);

        adDisplayContainer.setCompanionSlots(ImmutableList.of(companionAdSlot));

        imaSdkSettings.setDebugMode(true);

        adsLoader = factory.createAdsLoader(context, imaSdkSettings, adDisplayContainer);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }

    /**
     * With a manager IMA skips the ad; without one the podcast resumes, but only if an ad was
     * marked as playing.
     */
    public void skipAd() {
        if (adsManager != null) {
            adsManager.skip();
        } else {
            resetAdAndPlayPodcast();
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // init only prepares the manager; start comes on the LOADED event in onAdEvent.
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        // initialize the adsManager
        adsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(LOGGING_TAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        resetAdAndPlayPodcast();
    }

    /**
     * Acts only while the ad flag is set, so repeated errors resume the podcast once.
     */
    private void resetAdAndPlayPodcast() {
        if (PlayerManager.INSTANCE.isAdverPlaying()) {
            PlayerManager.INSTANCE.setAdverPlaying(false);
            PlayerManager.INSTANCE.playCurrentSongInPlayer();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Log.i(LOGGING_TAG, "Event: " + adEvent.getType());
        switch (adEvent.getType()) {
            // Starts the manager and stores the ad's id, title and duration for the click and
            // listen records.
            case LOADED:
                adsManager.start();
                setCurrentAdInfo(adEvent);
                break;
            case STARTED:
                PoduAdsManager.INSTANCE.recordAdListen(adEvent.getAd().getAdId());
                break;
            case CLICKED:
                PoduAdsManager.INSTANCE.recordAdAction(adEvent.getAd().getAdId());
                break;
            case SKIPPABLE_STATE_CHANGED:
                // Marks the current ad as skippable and shows the close button.
                PlayerManager.INSTANCE.setCurrentAdShouldBeSkipped(true);
                adView.showCloseButton();
                break;
            // One ad of a pod ended: IMA plays the next one. ALL_ADS_COMPLETED hands back to the
            // podcast and clears the reference, so skipAd and requestAds see no manager afterwards.
            case COMPLETED:
                break;
            case ALL_ADS_COMPLETED:
                // The null check makes a second ALL_ADS_COMPLETED do nothing; cleanAdState runs
                // before the field is cleared because it destroys the manager through it.
                if (adsManager != null) {
                    cleanAdState();
                    adsManager = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike resetAdAndPlayPodcast, resumes the podcast without checking the ad flag.
     */
    private void cleanAdState() {
        adView.showCloseButton();
        if (adsManager != null) {
            adsManager.destroy();
        }

        PlayerManager.INSTANCE.setAdverPlaying(false);
        PlayerManager.INSTANCE.playCurrentSongInPlayer();
    }

    /**
     * Copies the IMA ad's id, title and duration into the CustomAudioAd held by PoduAdsManager.
     */
    private void setCurrentAdInfo(AdEvent adEvent) {
        CustomAudioAd ad =
                new CustomAudioAd(adEvent.getAd().getAdId(),
                        "",
                        "",
                        adEvent.getAd().getTitle(),
                        "",
                        adEvent.getAd().getDuration());

        PoduAdsManager.INSTANCE.setCurrentCustomAd(ad);
    }

    /**
     * VideoAdPlayer MVP implementation
     */
    class ImaVideoAdPlayer
            implements VideoAdPlayer {

        /**
         * Nothing is preloaded; the media is fetched only when playAd hands the URL to the
         * streaming manager.
         */
        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            Log.i(LOGGING_TAG, "PlayAd url:" + adMediaInfo.getUrl());
            // The flag is set first, so the error and skip paths can hand back to the podcast.
            PlayerManager.INSTANCE.setAdverPlaying(true);
            // Play ad.
            String url = adMediaInfo.getUrl();
            // Runs on both resume and new ad; the START message sends a first update at once.
            progressTracker.start();
            // Same AdMediaInfo object means a resume: callbacks get onResume and the stream is not
            // restarted.
            if (currentAd == adMediaInfo) {
                // Resume ad.
                for (VideoAdPlayerCallback callback : callbacks) {
                    callback.onResume(adMediaInfo);
                }
            } else {
                // New ad.
                currentAd = adMediaInfo;
                for (VideoAdPlayerCallback callback : callbacks) {
                    callback.onPlay(adMediaInfo);
                }


                // Metadata comes from the manager's current ad; with none, the flag is cleared and
                // nothing is streamed, though onPlay has already been sent.
                Ad mediaInfoAd = adsManager.getCurrentAd();
                MediaMetaData metaData = new MediaMetaData();
                if (mediaInfoAd != null) {
                    metaData.setMediaId(adsManager.getCurrentAd().getAdId());
                    metaData.setMediaUrl(url);
                    metaData.setMediaTitle(adsManager.getCurrentAd().getTitle());
                    metaData.setMediaArtist(adsManager.getCurrentAd().getDescription());

                    AudioStreamingManager mediaManager = PlayerManager.INSTANCE.getSingleStreamingManager();
                    if (mediaManager != null) {
                        // The ad is streamed at speed 1.
                        mediaManager.playMediaWithSpeedRate(metaData, 1f);
                    }
                } else {
                    PlayerManager.INSTANCE.setAdverPlaying(false);
                }
            }
        }

        /**
         * Stops progress reports and tells IMA the ad ended; the stream itself is left to the
         * streaming manager.
         */
        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            progressTracker.stop();
            notifyEnded();
        }

        /**
         * Stops progress reports and reports the pause; the stream is not paused here.
         */
        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            progressTracker.stop();
            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onPause(adMediaInfo);
            }
        }

        @Override
        public void release() {
            // Do nothing.
        }

        @Override
        public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            // Duplicates are kept, and removeCallback drops only the first match.
            callbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            callbacks.remove(videoAdPlayerCallback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            // Returns null until the first playAd (currentAd is never reset afterwards), or without
            // a player.
            if (currentAd == null || exoPlayer == null) {
                return null;
            }
            return new VideoProgressUpdate(exoPlayer.getCurrentPosition(), exoPlayer.getDuration());
        }

        @Override
        public int getVolume() {
            // IMA expects 0 to 100; ExoPlayer volume 0.0 to 1.0 is scaled, e.g. 0.75 gives 75.
            // Returns -1 without a player or an audio component.
            if (exoPlayer == null || exoPlayer.getAudioComponent() == null) {
                return -1;
            } else {
                return (int) (100f * exoPlayer.getAudioComponent().getVolume());
            }
        }

        /**
         * Called by the tracker every second, with currentAd and the progress from getAdProgress,
         * both null before the first playAd.
         */
        void sendProgressUpdate() {
            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onAdProgress(currentAd, getAdProgress());
            }
        }
    }

    /**
     * ExoPlayer listener class.
     */
    class ImaListener implements AnalyticsListener {

        /**
         * Maps READY to onLoaded, BUFFERING to onBuffering and ENDED to onEnded; IDLE is ignored,
         * and nothing is sent before the first ad.
         */
        @Override
        public void onPlaybackStateChanged(EventTime eventTime, int state) {
            if (currentAd == null) {
                return;
            }
            switch (state) {
                case Player.STATE_READY:
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onLoaded(currentAd);
                    }
                    break;
                case Player.STATE_BUFFERING:
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onBuffering(currentAd);
                    }
                    break;
                case Player.STATE_ENDED:
                    notifyEnded();
                    break;
            }
        }

        /**
         * Uses the same mapping as onPlaybackStateChanged on the player's current state (the third
         * argument is the reason for the change, not a state).
         */
        @Override
        public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
            if (currentAd == null) {
                return;
            }
            switch (exoPlayer.getPlaybackState()) {
                case Player.STATE_READY:
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onLoaded(currentAd);
                    }
                    break;
                case Player.STATE_BUFFERING:
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onBuffering(currentAd);
                    }
                    break;
                case Player.STATE_ENDED:
                    notifyEnded();
                    break;
            }
        }
    }

    /**
     * Shared by stopAd and the ExoPlayer ENDED state.
     */
    private void notifyEnded() {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
            callback.onEnded(currentAd);
        }
    }

    /**
     * Periodically sends ad progress updates to the registered callbacks.
     */
    static class ImaProgressTracker implements Handler.Callback {
        /**
         * Message codes: START and UPDATE both send a progress update and reschedule, QUIT ends
         * the loop.
         */
        static final int START = 0;
        static final int UPDATE = 1;
        static final int QUIT = 2;
        static final int UPDATE_PERIOD_MS = 1000;

        private final ImaVideoAdPlayer player;
        private final Handler messageHandler;

        ImaProgressTracker(ImaVideoAdPlayer player) {
            // The handler uses the Looper of the thread that runs init, so messages are handled on
            // that thread.
            messageHandler = new Handler(this);
            this.player = player;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Pending UPDATEs are removed before the next is scheduled, so only one loop runs;
            // start at 0 ms sends an update and queues one for 1000 ms, and start again at 300 ms
            // sends another and moves the next to 1300 ms.
            switch (msg.what) {
                case START:
                case UPDATE:
                    player.sendProgressUpdate();
                    messageHandler.removeMessages(UPDATE);
                    messageHandler.sendEmptyMessageDelayed(UPDATE, UPDATE_PERIOD_MS);
                    return true;
                case QUIT:
                    // Removing the pending UPDATE ends the loop until the next start.
                    messageHandler.removeMessages(UPDATE);
                    break;
                default:
                    break;
            }
            return true;
        }

        void start() {
            messageHandler.sendEmptyMessage(START);
        }

        void stop() {
            // Placed ahead of messages already waiting, so it is handled before them.
            messageHandler.sendMessageAtFrontOfQueue(
                    Message.obtain(messageHandler, QUIT));
        }
    }
}
