package com.garrivia.podu.feature.plus

import android.content.res.ColorStateList
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.feature.plus.PlusTestSupport.signUp
import com.garrivia.podu.feature.plus.PlusTestSupport.waitFor
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.getServerErrorMessage
import com.skydoves.powerspinner.PowerSpinnerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J32: the subscribe flow hosted by SubscribePlusActivity, each payment path to its unpaid or refused end. */
@RunWith(RobolectricTestRunner::class)
class SubscribeFlowTest {

    private lateinit var controller: ActivityController<SubscribePlusActivity>
    private lateinit var activity: SubscribePlusActivity
    private var email = ""

    private fun open(facebook: Boolean = false) {
        email = signUp(facebook)
        controller = Robolectric.buildActivity(SubscribePlusActivity::class.java).setup()
        activity = controller.get()
        waitFor { true }
    }

    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment
    private fun at() = host.navController.currentDestination!!.id
    private fun <T : View> find(id: Int): T = host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(id)
    private fun tap(id: Int) = find<View>(id).performClick().also { waitFor { true } }
    private fun type(id: Int, text: String) = find<EditText>(id).setText(text)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun string(id: Int) = PoduApplication.app.getString(id)

    private fun tapRow(listId: Int, position: Int) {
        val list = find<RecyclerView>(listId)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor { true }
    }

    /** Plan 0 (one month, which alone offers mobile balance), then the payment row [method]. */
    private fun payMonthlyWith(method: Int) {
        tapRow(R.id.planRecyclerView, 0)
        tap(R.id.btnSubscribe)
        assertTrue(waitFor { at() == R.id.paymentMethodFragment })
        tapRow(R.id.methodsRecyclerView, method)
        tap(R.id.btnSubscribe)
    }

    /** The border colour a plan row's background draws with. */
    private fun border(row: View): Int? {
        val state = row.findViewById<View>(R.id.container).background.constantState!!
        return (state.javaClass.getDeclaredField("mStrokeColors").apply { isAccessible = true }.get(state) as ColorStateList?)?.defaultColor
    }

    @Test
    fun onlyTheChosenPlanHasABorder() {
        open()
        tapRow(R.id.planRecyclerView, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = find<RecyclerView>(R.id.planRecyclerView)
        assertEquals(0, border(list.findViewHolderForAdapterPosition(0)!!.itemView))
        assertEquals(activity.getColor(R.color.colorAccent), border(list.findViewHolderForAdapterPosition(1)!!.itemView))
    }

    @Test
    fun plansLeadToTheirPaymentMethods() {
        open()
        tap(R.id.btnSubscribe)
        assertEquals(string(R.string.str_error_select_payment), toast())
        assertEquals(R.id.plusSubscriptionFragment, at())

        tapRow(R.id.planRecyclerView, 0)
        tap(R.id.btnSubscribe)
        assertTrue(waitFor { at() == R.id.paymentMethodFragment })
        assertEquals(4, find<RecyclerView>(R.id.methodsRecyclerView).adapter!!.itemCount)

        activity.onBackPressed()
        waitFor { at() == R.id.plusSubscriptionFragment }
        tapRow(R.id.planRecyclerView, 1)
        tap(R.id.btnSubscribe)
        assertTrue(waitFor { at() == R.id.paymentMethodFragment })
        assertEquals(3, find<RecyclerView>(R.id.methodsRecyclerView).adapter!!.itemCount)
    }

    /** J32a + J32f: the card path first checks the e-mail; an unverified one opens the confirm screen. */
    @Test
    fun cardWithUnverifiedEmailAsksToConfirmIt() {
        open()
        payMonthlyWith(0)
        assertTrue(waitFor { at() == R.id.confirmEmailFragment })
        assertTrue(waitFor { find<TextView>(R.id.tvCodeSubtitle).text.contains(email) })

        tap(R.id.btnComplete)
        assertTrue(waitFor { at() == R.id.paymentMethodFragment })
        assertFalse(PlusUserUtils.isPlusUser())
    }

    /** J32a: a verified e-mail starts Play Billing, which has no purchase to give here; the user stays unpaid. */
    @Test
    fun cardWithVerifiedEmailStartsBillingAndStaysUnpaid() {
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        open(facebook = true)
        payMonthlyWith(0)
        assertTrue(waitFor { ShadowLog.getLogsForTag("BillingClient").any { it.msg == "Billing service unavailable on device." } })
        assertEquals(R.id.paymentMethodFragment, at())
        assertFalse(PlusUserUtils.isPlusUser())
    }

    /** J32b: phone check, PUT profile, tpay/subscribe, then the 6-digit code check and tpay/verify, refused. */
    @Test
    fun mobileBalanceRunsToTheRefusedCode() {
        open()
        payMonthlyWith(1)
        assertTrue(waitFor { at() == R.id.phoneDetailsSubscriptionFragment })
        find<PowerSpinnerView>(R.id.spinnerNetworkOperator).selectItemByIndex(0)

        type(R.id.phoneField, "0123")
        tap(R.id.btnConfirmSubscribe)
        assertNotNull(find<EditText>(R.id.phoneField).error)
        assertEquals(R.id.phoneDetailsSubscriptionFragment, at())

        type(R.id.phoneField, "01012345678")
        tap(R.id.btnConfirmSubscribe)
        assertTrue(waitFor { at() == R.id.confirmSubcriptionFragment })

        type(R.id.confirmationCodeField, "123")
        tap(R.id.btnConfirmSubscribe)
        assertNotNull(find<EditText>(R.id.confirmationCodeField).error)

        type(R.id.confirmationCodeField, "123456")
        tap(R.id.btnConfirmSubscribe)
        assertTrue(waitFor { toast() == 111.getServerErrorMessage() })
        assertEquals(R.id.confirmSubcriptionFragment, at())
        assertFalse(PlusUserUtils.isPlusUser())
    }

    /** Mobile balance up to the confirm screen, then a resend of the code. */
    private fun resendACode() {
        open()
        payMonthlyWith(1)
        assertTrue(waitFor { at() == R.id.phoneDetailsSubscriptionFragment })
        find<PowerSpinnerView>(R.id.spinnerNetworkOperator).selectItemByIndex(0)
        type(R.id.phoneField, "01012345678")
        tap(R.id.btnConfirmSubscribe)
        assertTrue(waitFor { at() == R.id.confirmSubcriptionFragment })
        // the resend button drops taps less than a second apart, counted from the (test) clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(R.id.btnResendCode)
        assertTrue(waitFor { toast() == string(R.string.str_resend_code_success) })
    }

    /** J32b resend: the code is sent again and the button waits out the 60 s countdown. */
    @Test
    fun resendWaitsSixtySeconds() {
        resendACode()
        assertFalse(find<View>(R.id.btnResendCode).isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        assertTrue(find<View>(R.id.btnResendCode).isEnabled)
    }

    /** J32b resend: the countdown runs on while the app is in the background, e.g. to read the SMS. */
    @Test
    fun resendCountdownRunsOnWhileTheAppIsAway() {
        resendACode()

        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        controller.restart().start().resume()
        assertFalse(find<View>(R.id.btnResendCode).isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42))
        assertTrue(find<View>(R.id.btnResendCode).isEnabled)
    }

    /** J32c: Fawry goes to the payment SDK, whose stand-in answers cancelled; nothing changes. */
    @Test
    fun fawryPaymentIsCancelled() {
        open()
        payMonthlyWith(2)
        waitFor(500) { false }
        assertEquals(R.id.paymentMethodFragment, at())
        assertFalse(PlusUserUtils.isPlusUser())
    }

    /** J32d: the gift card needs a card value and a PIN; the server refuses the card. */
    @Test
    fun giftCardIsRefused() {
        open()
        tap(R.id.giftBackground)
        assertTrue(waitFor { at() == R.id.giftCardFragment })
        tap(R.id.btnActivate)
        assertEquals("Select card and PIN to proceed", toast())

        find<PowerSpinnerView>(R.id.spinnerDuration).selectItemByIndex(0)
        type(R.id.pinCodeEditText, "1234")
        tap(R.id.btnActivate)
        assertTrue(waitFor { toast() == "Error, Can't activate" })
        assertFalse(activity.isFinishing)
    }

    /** J32e: an unknown promo code is shown as invalid and subscribing stays disabled. */
    @Test
    fun promoCodeIsInvalid() {
        open()
        tap(R.id.promoBackground)
        assertTrue(waitFor { at() == R.id.promoFragment })
        type(R.id.edittext_promo, "PODU50")
        tap(R.id.text_apply)
        assertTrue(waitFor { find<TextView>(R.id.text_status).text == string(R.string.podu_failed_msg) })
        assertFalse(find<View>(R.id.btnSubscribe).isEnabled)
        assertFalse(PlusUserUtils.isPlusUser())
    }
}
