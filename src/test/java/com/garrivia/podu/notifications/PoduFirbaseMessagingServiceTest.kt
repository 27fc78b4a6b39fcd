/*
 * Feeds the app's messaging service messages and tokens directly, as Firebase would, and checks
 * what reaches the notification manager, the next screen and the stored prefs. The first test
 * hands over one notification-style message and one data-only message. It reads both posted
 * notifications through Robolectric's shadow and follows each content intent through
 * SplashActivity to the activity it starts, checking the show id taken from each url. The second
 * test starts the server from PlusTestSupport and checks that a new token lands under FCM_KEY only
 * after signUp. JUnit builds a new instance per test, so each test gets its own freshly created
 * service.
 */
package com.garrivia.podu.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.plus.PlusTestSupport.signUp
import com.garrivia.podu.feature.plus.PlusTestSupport.startServer
import com.garrivia.podu.feature.plus.PlusTestSupport.waitFor
import com.garrivia.podu.feature.splash.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J37: the app's own messaging service, handed a new token or a message as Firebase would. */
@RunWith(RobolectricTestRunner::class)
class PoduFirbaseMessagingServiceTest {

    /**
     * Built through Robolectric so the service's onCreate has run; the tests then call its
     * callbacks directly, with no Firebase connection involved.
     */
    private val service = Robolectric.buildService(PoduFirbaseMessagingService::class.java).create().get()
    private val notifications = PoduApplication.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** What a tap on the notification opens: the app's start, which routes the url like a deep link. */
    private fun tap(notification: Notification): Intent {
        // The content intent is a PendingIntent; its shadow returns the Intent it wraps, which
        // must target SplashActivity before anything is routed.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opened.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, opened).setup().get()
        // Advancing the main looper by 500 ms of virtual time lets work the splash posts or delays
        // run, so the activity it starts has been recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun messagesBecomeNotificationsThatOpenTheirShows() {
        // a notification payload (title/body) with a data url
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // The gcm.n. keys are RemoteMessage's notification fields, with gcm.n.e flagging a
            // notification message; url stays an ordinary data entry.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New episode")
            putString("gcm.n.body", "Code and Coffee has a new episode")
            putString("url", "https://share.example/podcast/2/code-and-coffee")
        }))
        // Moving the clock 10 ms apart gives the two notifications different post times, so
        // sorting by when keeps them in message order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // a data-only message
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com")
            .addData("title", "History in Ten").addData("body", "Listen now")
            .addData("url", "https://podcasts.example/show/4").build())

        val channelId = PoduApplication.app.getString(R.string.default_notification_channel_id)
        assertNotNull(notifications.getNotificationChannel(channelId))
        // Sorted by post time, index 0 is the notification message and index 1 the data-only one.
        val posted = shadowOf(notifications).allNotifications.sortedBy { it.`when` }
        assertEquals(2, posted.size)
        assertEquals(channelId, posted[0].channelId)
        assertEquals("New episode", shadowOf(posted[0]).contentTitle)
        assertEquals("Listen now", shadowOf(posted[1]).contentText)

        val first = tap(posted[0])
        assertEquals(NavigationActivity::class.java.name, first.component!!.className)
        // Both url forms give the show id: /podcast/2/code-and-coffee yields "2", and /show/4
        // below yields "4".
        assertEquals("2", first.getStringExtra("DEEPLINK_SHOW_KEY"))
        assertEquals("4", tap(posted[1]).getStringExtra("DEEPLINK_SHOW_KEY"))
    }

    @Test
    fun newTokenIsSentOnlyWhileLoggedIn() {
        startServer()
        service.onNewToken("token-as-guest")
        // The condition never holds, so this only lets 500 ms pass for any background send; the
        // stored key must still be the empty string.
        waitFor(500) { false }
        assertEquals("", SharedPref.getStringFromSharedPrefs("FCM_KEY"))

        signUp()
        service.onNewToken("token-logged-in")
        assertTrue(waitFor { SharedPref.getStringFromSharedPrefs("FCM_KEY") == "token-logged-in" })
    }
}
