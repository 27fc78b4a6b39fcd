/*
 * Runs ExoPlayer downloads of podcast episodes as a foreground service and mirrors each download's
 * state into the app's database. The download manager and notification helper come from the
 * application object. A listener attached in getDownloadManager posts a notification when a
 * download completes or fails. On completion, failure or progress it decodes the Podcast stored in
 * the request data, saves its new status and tells the application after 300 ms.
 * getForegroundNotification supplies the progress notification, and getScheduler supplies a
 * PlatformScheduler on Lollipop and later.
 */
package com.garrivia.podu.player.audiostreamer;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.garrivia.podu.PoduApplication;
import com.garrivia.podu.R;
import com.garrivia.podu.data.DataManager;
import com.garrivia.podu.data.models.DownloadStatus;
import com.garrivia.podu.data.models.Podcast;
import com.garrivia.podu.utils.ParcelableUtil;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class PodcastDownloadService extends DownloadService {

    /**
     * The job id for PlatformScheduler; separate from the notification id even though both are 1.
     */
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    public PodcastDownloadService() {
        // Foreground notification id 1, the default update interval, the download channel id, the
        // app name as channel name and 0 for the description resource.
        super(
                FOREGROUND_NOTIFICATION_ID,
                DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "Podcast_Download_Channel_Id",
                R.string.app_name,
                0
        );
    }

    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = PoduApplication.Companion.getDownloadManager();
        DownloadNotificationHelper downloadNotificationHelper = PoduApplication.Companion.getDownloadNotificationHelper();
        // Terminal notifications start at id 2, so they never replace foreground notification 1.
        downloadManager.addListener(
                new TerminalStateNotificationHelper(this, downloadNotificationHelper, 2));
        return downloadManager;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // Below Lollipop no scheduler is supplied.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // Lists progress for the current downloads, with no content intent and no message.
        return PoduApplication.Companion.getDownloadNotificationHelper()
                .buildProgressNotification(
                        this,
                        R.drawable.ic_download,
                        /* contentIntent= */ null,
                        /* message= */ null,
                        downloads);
    }

    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        /**
         * Raised after each terminal notification (2, 3, 4 and so on), so each completed or failed
         * download keeps its own notification.
         */
        private int nextNotificationId;

        public TerminalStateNotificationHelper(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {
            // Holds the application context rather than the service passed in.
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            // Completed downloads get a done notification and are saved as DOWNLOADED.
            if (download.state == Download.STATE_COMPLETED) {
                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                context,
                                R.drawable.ic_download_notification_done,
                                /* contentIntent= */ null,
                                PoduApplication.app.getString(R.string.download_done_script));
                saveToDb(download, DownloadStatus.DOWNLOADED.getState());
            } else if (download.state == Download.STATE_FAILED) {
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                context,
                                R.drawable.ic_download_notification_done,
                                /* contentIntent= */ null,
                                PoduApplication.app.getString(R.string.download_failed_script));
                // A failed download is stored as NOT_DOWNLOADED.
                saveToDb(download, DownloadStatus.NOT_DOWNLOADED.getState());
            } else {
                // Other states post no notification; only DOWNLOADING updates the database, and
                // the rest are ignored.
                if (download.state == Download.STATE_DOWNLOADING) {
                    saveToDb(download, DownloadStatus.IN_PROGRESS.getState());
                }
                return;
            }
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }

        /**
         * The request data must hold a parcelled Podcast; any exception while decoding or saving
         * is printed and swallowed so the listener keeps running.
         */
        private void saveToDb(Download download, int downloadStatus) {
            try {
                Podcast podcast = ParcelableUtil.unmarshall(download.request.data, Podcast.CREATOR);

                if (podcast != null) {
                    podcast.setDownloadStatus(downloadStatus);

                    if (downloadStatus == DownloadStatus.DOWNLOADED.getState()) {
                        // Only completed downloads are added as downloaded podcasts with their
                        // content length; other statuses just update the stored state.
                        podcast.setFileSizeKilobytes(download.contentLength);
                        //Save downloaded podcasts only on DB
                        DataManager.INSTANCE.addDownloadedPodcast(podcast);
                    } else {
                        //Save just status
                        DataManager.INSTANCE.updateListenedPodcastDownloadState(podcast);
                    }
                    // The Handler posts to the current thread's Looper and notifies the
                    // application 300 ms later.
                    new Handler().postDelayed(() -> PoduApplication.Companion.updateDownloadPodcastState(podcast), 300L);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
