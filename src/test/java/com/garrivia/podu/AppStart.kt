package com.garrivia.podu

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.AbsSpinner
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.feature.splash.SplashActivity
import com.garrivia.podu.notifications.PoduFirbaseMessagingService
import com.garrivia.podu.stubserver.StubServer
import com.google.firebase.messaging.RemoteMessage
import com.skydoves.powerspinner.PowerSpinnerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The app's start, hosted by Robolectric: starts the replacement server, points the app at it,
 * launches the launcher activity as Android would, follows the activities it starts and prints
 * the screen reached. Steps typed on the command line (-Dpodu.steps="tap English; type emailField a@b.c; ...")
 * stand for a person's taps, typing and choices: tap <id or text>, type <id> <text>, pick <list id> <position>,
 * slide <seek bar id> <progress>, scroll <list id> <row>, back (closes the dialog showing, else goes to the activity),
 * wait <ms>; push <url> <title> hands a message to the app's messaging service as Firebase would,
 * notification <n> taps the n-th notification shown, token <t> hands it a new token. As on a device, an app takes
 * http, https and market links; what is handed to another app (a link, a share) is printed, not started.
 * Audio plays in time, as through a device's speaker.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppStart.PacedAudioTrack::class])
class AppStart {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var toasts = 0
    private val messaging by lazy { Robolectric.buildService(PoduFirbaseMessagingService::class.java).create().get() }
    private val notifications by lazy { current().getSystemService(NotificationManager::class.java) }

    @Test
    fun start() {
        System.setProperty("podu.api.base_url", StubServer.start())
        val browser = ComponentName("app.browser", "app.browser.Browser")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                listOf("http", "https", "market").forEach { addDataScheme(it) }
            })
        }
        stack.add(Robolectric.buildActivity(SplashActivity::class.java).setup())
        settle(700)
        show()
        System.getProperty("podu.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("\n> $step")
            val parts = step.split(' ', limit = 3)
            when (parts[0]) {
                "tap" -> find(step.substringAfter(' '))?.let { clickable(it).performClick() } ?: println("(nothing to tap: ${parts[1]})")
                "type" -> (find(parts[1]) as? EditText)?.setText(parts.getOrElse(2) { "" }) ?: println("(no field ${parts[1]})")
                "pick" -> when (val list = find(parts[1])) {
                    is AbsSpinner -> list.setSelection(parts[2].toInt(), true)
                    is PowerSpinnerView -> list.selectItemByIndex(parts[2].toInt())
                    else -> println("(no list ${parts[1]})")
                }
                "slide" -> (find(parts[1]) as? SeekBar)?.let { bar ->
                    // a finger's drag: start tracking, the new progress from the user, stop tracking
                    val listener = shadowOf(bar).onSeekBarChangeListener
                    listener?.onStartTrackingTouch(bar)
                    ProgressBar::class.java.getDeclaredMethod("setProgressInternal", Int::class.java, Boolean::class.java, Boolean::class.java)
                        .apply { isAccessible = true }.invoke(bar, parts[2].toInt(), true, false)
                    listener?.onStopTrackingTouch(bar)
                } ?: println("(no seek bar ${parts[1]})")
                "scroll" -> (find(parts[1]) as? RecyclerView)?.scrollToPosition(parts[2].toInt()) ?: println("(no list ${parts[1]})")
                "push" -> messaging.onMessageReceived(RemoteMessage.Builder("podu").addData("url", parts[1])
                    .addData("title", parts.getOrElse(2) { "" }).build())
                "notification" -> notifications.activeNotifications[parts[1].toInt() - 1].notification.contentIntent.send()
                "token" -> {
                    messaging.onNewToken(parts[1])
                    settle(1500)
                    println("  token stored after the server's answer: '${SharedPref.getStringFromSharedPrefs("FCM_KEY")}'")
                }
                "back" -> dialog()?.onBackPressed() ?: current().onBackPressed()
                "wait" -> settle(parts[1].toLong())
            }
            settle(1500)
            show()
        }
    }

    private fun current(): Activity = stack.last().get()

    /** Lets the main looper and the app's background work run, and follows started activities. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            shadowOf(current().application).nextStartedActivity?.let { intent ->
                if (intent.component == null) return@let handOver(intent)
                val cls = Class.forName(intent.component.className).asSubclass(Activity::class.java)
                stack.add(Robolectric.buildActivity(cls, intent).setup())
            }
            while (stack.size > 1 && (current().isFinishing || current().isDestroyed)) {
                // a finished activity's result goes back to the one that started it for a result, as Android does
                val done = stack.removeAt(stack.size - 1).get()
                runCatching { shadowOf(current()).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent) }
            }
        } while (System.currentTimeMillis() < end)
    }

    /** What a person would see handed to another app: the action and the link, or the text shared. */
    private fun handOver(intent: Intent) {
        val target = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else intent
        val what = target.getStringExtra(Intent.EXTRA_TEXT) ?: target.dataString
        println("  handed to another app: ${target.action} ${what?.replace(Regex("\\s+"), " ")}")
    }

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun roots(): List<View> = listOf(dialog()?.window?.decorView ?: current().window.decorView)

    private fun find(key: String): View? = roots().asSequence().flatMap { all(it) }.firstOrNull { v ->
        v.isShown && (idName(v) == key || (v is TextView && v.text.toString().equals(key, ignoreCase = true)))
    }

    private fun clickable(v: View): View {
        var view = v
        while (!view.isClickable && view.parent is View) view = view.parent as View
        return view
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    private fun idName(v: View): String =
        if (v.id == View.NO_ID) "" else runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("")

    private fun show() {
        println("== screen: ${current().javaClass.simpleName}" + (dialog()?.let { " + dialog" } ?: ""))
        roots().flatMap { all(it).toList() }.filter { it.isShown }.forEach { v ->
            val id = idName(v).let { if (it.isEmpty()) "" else " [$it]" }
            when {
                v is EditText -> println("  field$id: '${v.text}' (hint: ${v.hint ?: ""})" + (v.error?.let { " error: $it" } ?: ""))
                v is CompoundButton -> println("  toggle$id: ${v.text} (${if (v.isChecked) "on" else "off"})")
                v is Button || (v is TextView && v.isClickable) -> println("  button$id: ${(v as TextView).text}" + if (v.isEnabled) "" else " (disabled)")
                v is TextView && v.text.isNotBlank() -> println("  text$id: ${v.text}")
                v.isClickable && id.isNotEmpty() -> println("  button$id")
                v is ImageView && id.isNotEmpty() -> println("  image$id")
            }
        }
        notifications.activeNotifications.forEachIndexed { i, n ->
            println("  notification ${i + 1}: ${n.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        }
        if (ShadowToast.shownToastCount() > toasts) ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        toasts = ShadowToast.shownToastCount()
    }

    /** An audio track whose head moves with the clock while it plays, never past what was written to it. */
    @Implements(AudioTrack::class)
    class PacedAudioTrack : ShadowAudioTrack() {
        @RealObject
        private lateinit var track: AudioTrack
        private var head = 0.0
        private var last = 0L

        @Implementation
        override fun play() {
            super.play()
            last = SystemClock.uptimeMillis()
        }

        @Implementation
        override fun getPlaybackHeadPosition(): Int {
            val now = SystemClock.uptimeMillis()
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) head += (now - last) * track.sampleRate / 1000.0
            last = now
            head = minOf(head, super.getPlaybackHeadPosition().toDouble())
            return head.toInt()
        }
    }
}
