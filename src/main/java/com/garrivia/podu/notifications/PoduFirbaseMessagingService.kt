/*
 * Handles Firebase Cloud Messaging events in two ways. It re-registers a changed push token with
 * the backend. It also turns each received message into a system notification that opens
 * SplashActivity. A new token is sent through DataManager only for a logged-in user whose cached
 * FCM_KEY differs, and the cache is written only after the server call succeeds. Title and body
 * come from the notification payload when there is one, else from the data map. A "url" data entry
 * travels to SplashActivity as the FROM_NOTIFICATION_VALUE extra and is parsed there as a deep
 * link.
 */
package com.garrivia.podu.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.feature.splash.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class PoduFirbaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
            // When no user is logged in, nothing is sent and nothing is cached.
            if (SharedPref.hasUserLoggedIn() && SharedPref.getStringFromSharedPrefs("FCM_KEY") != token)
                sendNewTokenToServer(token)
    }

    /**
     * The request runs on the io scheduler and the result is handled on the main thread. On
     * failure FCM_KEY keeps its old value, so a later onNewToken with the same token tries again.
     */
    private fun sendNewTokenToServer(newToken: String) {
        DataManager.updateUserToken(newToken, false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    it.printStackTrace()
                },
                onSuccess = {
                    SharedPref.saveStringToSharedPrefs("FCM_KEY", newToken)
                }
            )
    }


    /**
     * Every delivered message, including data-only ones, ends in makeNotification after the
     * payload fields are logged.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d("ISASSSS", "Title: ${message.data["title"]}")
        Log.d("ISASSSS", "Body: ${message.data["body"]}")
        Log.d("ISASSSS", "Body: ${message.data["url"]}")

        Log.d("ISASSSS", "Noti Title: ${message.notification?.title}")
        Log.d("ISASSSS", "Noti Body: ${message.notification?.body}")
        makeNotification(message)
    }

    /**
     * A null message gives an empty title and body and no url extra.
     */
    private fun makeNotification(message: RemoteMessage?) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel(notificationManager)


        // When a notification payload exists its fields are used even if null, with no fallback to
        // the data map; null becomes "".
        val title = (if (message?.notification != null) message.notification?.title else message?.data?.get("title"))?:""
        val msg = (if (message?.notification != null) message.notification?.body else message?.data?.get("body"))?:""

        val receivedIntentData = message?.data?.get("url")
        Log.d("Notification","Noti URL: $receivedIntentData")


        val intent = Intent(PoduApplication.app, SplashActivity::class.java)
        if (receivedIntentData != null) {
            intent.putExtra("FROM_NOTIFICATION_VALUE", receivedIntentData)
        }
        // setFlags replaces any earlier flags with SINGLE_TOP. NEW_TASK is then added because a
        // service has no activity task to start into, and CLEAR_TOP is added as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Masking to the low 28 bits keeps the id a non-negative Int. The same value serves as the
        // notification id, the request code and the action, so each notification gets its own
        // PendingIntent rather than overwriting the extras of an earlier one.
        val notificationId = System.currentTimeMillis().and(0xfffffffL).toInt()
        intent.setAction(notificationId.toString());

        val pendingIntent =
            PendingIntent.getActivity(
                PoduApplication.app,
                notificationId,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )

        // The channel id string also serves as the channel's visible name in
        // createNotificationChannel.
        val notification = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
            .setContentTitle(title)
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_stat_logo512_grey)
            .setColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        notificationManager.notify(notificationId, notification)

    }
    /**
     * Channels exist only on API 26 and higher. The channel is created once with high importance,
     * and later calls skip creation because getNotificationChannel then returns the existing one.
     */
    private fun createNotificationChannel(notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(
                    getString(R.string.default_notification_channel_id))==null) {
                val notificationChannel = NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.default_notification_channel_id),
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

}
