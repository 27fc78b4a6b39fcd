/*
 * Builds the login-type chooser and checks that its face, email and guest buttons are all shown.
 * It then taps guest and expects NavigationActivity to be started and the chooser to be finishing.
 */
package com.garrivia.podu.feature.choose_login_type

import android.view.View
import com.garrivia.podu.R
import com.garrivia.podu.feature.navigation.NavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChooseLoginTypeActivityTest {

    @Test
    fun showsItsThreeChoicesAndGuestOpensMainScreen() {
        val activity = Robolectric.buildActivity(ChooseLoginTypeActivity::class.java).setup().get()
        val choices = listOf(R.id.faceLoginBtn, R.id.emailLoginBtn, R.id.guestLoginBtn).map { activity.findViewById<View>(it) }
        assertTrue(choices.all { it.isShown })
        // Index 2 is the guest button, following the order of the id list above.
        choices[2].performClick()
        assertEquals(NavigationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
