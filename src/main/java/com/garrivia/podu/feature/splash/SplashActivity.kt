/*
 * Shows the splash layout, picks the next screen, starts it after a half-second delay and then
 * finishes itself. The default target depends on two checks. If DataManager holds a non-empty user
 * token, it goes to NavigationActivity. Otherwise it depends on whether LangUtils reports a chosen
 * language. A deep-link Uri on the launching intent, or a "url" or "FROM_NOTIFICATION_VALUE"
 * string extra, replaces that target with a NavigationActivity intent from
 * createSplashIntentWithExtra, which pulls show, slug and episode identifiers out of the link.
 */
package com.garrivia.podu.feature.splash

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.choose_lang.ChooseLangActivity
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.utils.LangUtils
import com.garrivia.podu.utils.log
import java.util.Locale

class SplashActivity : AppCompatActivity() {
    private val PLAYKEY="play"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)


        // Portrait is locked on every API level except exactly API 26 (Android O), where
        // orientation is left unspecified.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Logged-in users go to NavigationActivity; otherwise users with no language chosen go to
        // ChooseLangActivity and everyone else to ChooseLoginTypeActivity.
        var intent = if (DataManager.getUserToken().isNotEmpty()) {
            Intent(this, NavigationActivity::class.java)
        } else {
            when (LangUtils.getCurrentLang()) {
                LangUtils.LanguageType.None -> Intent(this, ChooseLangActivity::class.java)

                else -> Intent(this, ChooseLoginTypeActivity::class.java)
            }

        }
        // this.intent is the launching intent, not the local var named intent that shadows it
        // here.
        val receivedIntentData = this.intent.data
        // The "url" extra is read first, and the FROM_NOTIFICATION_VALUE extra set by the
        // messaging service is only the fallback.
        val urlExtra = this.intent.extras?.getString("url") ?: this.intent.getStringExtra("FROM_NOTIFICATION_VALUE")
        if (receivedIntentData != null) { // check if deep link data exists
            intent=createSplashIntentWithExtra(receivedIntentData)
        }
        // This check runs after the deep-link check, so a non-empty string extra wins over a data
        // Uri when both are present.
        if(urlExtra.isNullOrEmpty().not()) {
            intent=createSplashIntentWithExtra(Uri.parse(urlExtra))
        }

        // The fixed 500 ms wait is followed by finish() so the splash screen does not stay in the
        // back stack.
        Handler().postDelayed({
            startActivity(intent)
            finish()
        }, 500)
    }
    /**
     * Numeric ids are digit runs matched in the encoded path, so "/podcast/42/episode/7" yields
     * podcastId "42" and episodeId "7".
     */
    private fun createSplashIntentWithExtra(receivedIntentData: Uri):Intent{
        val patternForPodcast = "podcast/(\\d+)".toRegex()
        val podcastId =
            patternForPodcast.find(receivedIntentData.encodedPath ?: "")?.groupValues?.get(1)

        val patternForEpisode = "episode/(\\d+)".toRegex()
        var episodeId =
            patternForEpisode.find(receivedIntentData.encodedPath ?: "")?.groupValues?.get(1)

        // A slug is taken only when no podcast number matched and the path contains "/p/", so
        // "/p/my-show" gives "my-show"; otherwise it is empty.
        val showslugId =
            if (podcastId == null) {
                if (receivedIntentData.encodedPath?.contains("/p/") == true)
                    receivedIntentData.lastPathSegment
                else {
                    ""
                }
            } else ""
        val patternForShow = "show/(\\d+)".toRegex()
        val showId =
            patternForShow.find(receivedIntentData.encodedPath ?: "")?.groupValues?.get(1)


        // This uses the same lastPathSegment fallback but is suppressed by a show number instead
        // of a podcast number.
        val showslug =
            if (showId == null) {
                if (receivedIntentData.encodedPath?.contains("/p/") == true)
                    receivedIntentData.lastPathSegment
                else {
                    ""
                }
            } else ""
        // The query is split on & and = without URL decoding: "a" alone is skipped, a repeated key
        // keeps its last value, and "a=b=c" stores "b".
        receivedIntentData.query?.let {
            mutableMapOf<String, String>().let { queryMap ->
                it.split("&").forEach { item ->
                    item.split("=").let { keyVal ->
                        // parameters without a value are skipped
                        if (keyVal.size > 1) {
                            queryMap[keyVal[0]] = keyVal[1]
                        }
                    }
                }
                // A play parameter overrides any episode id from the path, so "?play=99" makes
                // episodeId "99".
                queryMap[PLAYKEY]?.let { ep ->
                    episodeId = ep
                }
            }
        }

        return Intent(this, NavigationActivity::class.java).apply {
            // A podcast number is preferred over a show number, with an empty string when neither
            // matched.
            putExtra("DEEPLINK_SHOW_KEY", podcastId ?: showId ?: "")
            putExtra(
                "DEEPLINK_SHOW_SLUG_KEY",
                if (showslug.isNullOrEmpty().not()) showslug else if (showslugId.isNullOrEmpty()
                        .not()
                ) showslugId else ""
            )
            // episodeId can still be null when neither the path nor the query supplied one.
            putExtra("DEEPLINK_PODCAST_KEY", episodeId)

        }
    }

    private fun setLanguageForApp(locale: Locale) {
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
    }

    /**
     * Only logs, so extras on a re-delivered intent are not parsed again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log("Splash new INTENT")
    }
}
