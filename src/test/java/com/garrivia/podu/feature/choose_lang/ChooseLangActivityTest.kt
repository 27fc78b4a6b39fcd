/*
 * Taps the Arabic choice on the language screen and checks four effects of that single click: the
 * saved preference, the language LangUtils reports, the JVM default locale, and the login-type
 * chooser as the next started activity.
 */
package com.garrivia.podu.feature.choose_lang

import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.utils.LangUtils
import kotlinx.android.synthetic.main.activity_choose_lang.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChooseLangActivityTest {

    @Test
    fun choosingArabicStoresItSwitchesLocaleAndMovesOn() {
        val activity = Robolectric.buildActivity(ChooseLangActivity::class.java).setup().get()
        // arabicContainer is reached through Kotlin synthetic view binding for
        // activity_choose_lang.
        activity.arabicContainer.performClick()
        assertEquals("Arabic", SharedPref.getStringFromSharedPrefs("lang_key"))
        assertEquals(LangUtils.LanguageType.Arabic, LangUtils.getCurrentLang())
        assertEquals("ar", Locale.getDefault().language)
        assertEquals(ChooseLoginTypeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
