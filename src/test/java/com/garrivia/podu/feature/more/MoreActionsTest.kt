/*
 * Exercises the More tab's cards through the real main screen. The language card restarts the app
 * in the other language, the link cards fire view intents, and the header button logs out. Each
 * test starts from AccountTestSupport.startFresh and reaches the tab through moreScreen. tapCard
 * clicks each card's inner moreRoot view rather than the card itself. Launches are read back from
 * Robolectric's record of started activities, not from a running screen.
 */
package com.garrivia.podu.feature.more

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.feature.auth.AccountTestSupport
import com.garrivia.podu.feature.auth.AccountTestSupport.mainScreen
import com.garrivia.podu.feature.auth.AccountTestSupport.openTab
import com.garrivia.podu.feature.auth.AccountTestSupport.viewOf
import com.garrivia.podu.feature.auth.AccountTestSupport.waitForStart
import com.garrivia.podu.feature.auth.AccountTestSupport.waitUntil
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.splash.SplashActivity
import com.garrivia.podu.utils.LangUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreActionsTest {

    @Before
    fun setUp() = AccountTestSupport.startFresh()

    /**
     * Opens the More tab on a fresh main screen and waits until the language card is shown,
     * because the fragment's view exists only after the tab switch. The assertion fails the test
     * if the card never appears, and the fragment's root view is returned for card lookups.
     */
    private fun moreScreen(): View {
        val main = mainScreen()
        main.openTab(R.id.navigation_more)
        assertTrue(waitUntil { viewOf<MoreActionsFragment>(main)?.findViewById<View>(R.id.langBtn)?.isShown == true })
        return viewOf<MoreActionsFragment>(main)!!
    }

    /**
     * The card id locates the card, and moreRoot is the view inside it that receives the click.
     */
    private fun tapCard(more: View, card: Int) = more.findViewById<View>(card).findViewById<View>(R.id.moreRoot).performClick()

    @Test
    fun languageCardSwitchesToArabicAndBack() {
        // Forcing English first makes the starting language known, so the first tap must switch to
        // Arabic whatever an earlier test left behind.
        LangUtils.switchLanguage(RuntimeEnvironment.getApplication(), LangUtils.LanguageType.English, false)
        tapCard(moreScreen(), R.id.langBtn)
        val restart = waitForStart(NavigationActivity::class.java)!!
        // The restart must carry FLAG_ACTIVITY_CLEAR_TASK so the screen in the old language does
        // not stay in the task.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(LangUtils.LanguageType.Arabic, LangUtils.getCurrentLang())

        // In Arabic the card's title offers English, and a second tap restores English, so the
        // card toggles between the two languages.
        val arabic = moreScreen()
        assertEquals(arabic.context.getString(R.string.text_lang_english),
            arabic.findViewById<View>(R.id.langBtn).findViewById<TextView>(R.id.title).text.toString())
        tapCard(arabic, R.id.langBtn)
        assertNotNull(waitForStart(NavigationActivity::class.java))
        assertEquals(LangUtils.LanguageType.English, LangUtils.getCurrentLang())
    }

    @Test
    fun linkCardsOpenTheirPages() {
        val pages = listOf("https://app.example/contact/advertise-with-us", "https://app.example/contact/be-podcaster", "https://app.example/contact/us")
        // Each page URL is registered with the shadow package manager so that a view intent for it
        // resolves to an activity.
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pages.forEach { url ->
            packages.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        }
        val more = moreScreen()
        // The rate card is tapped as well; its market URL is not registered above, yet the
        // expected set below includes it.
        listOf(R.id.advertiseBtn, R.id.bePodcasterBtn, R.id.contactUsBtn, R.id.rateUsBtn).forEach { tapCard(more, it) }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity hands back each recorded launch once and then null, which ends the
        // sequence; non-view launches are dropped and repeats collapse in the set.
        val opened = generateSequence { app.nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.map { it.data.toString() }.toSet()
        assertEquals((pages + "market://details?id=com.garrivia.podu").toSet(), opened)
    }

    @Test
    fun logoutFromMoreClearsTheSessionAndRestarts() {
        // Only a signed-in user has a session to clear, so the user is set up before the screen is
        // built.
        AccountTestSupport.signedInUser()
        val more = moreScreen()
        // The logout action is the ivSearch view inside the header, and nothing is cleared until
        // its dialog is confirmed through the positive button.
        more.findViewById<View>(R.id.headerLayout).findViewById<View>(R.id.ivSearch).performClick()
        (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Logout ends at the splash screen, and by then both the stored token and the stored
        // password are empty.
        assertNotNull(waitForStart(SplashActivity::class.java))
        assertTrue(DataManager.getUserToken().isEmpty())
        assertEquals("", DataManager.getUserPassword())
    }
}
