/*
 * Checks three small helpers under Robolectric: the withSpan extension on SpannableStringBuilder,
 * secondsToTime for Int and Long, and DialogUtils' loading dialog.
 */
package com.garrivia.podu.utils

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun withSpanStylesTheAppendedTextWithTheGivenSpans() {
        val bold = StyleSpan(Typeface.BOLD)
        val red = ForegroundColorSpan(Color.RED)
        // "Go " has 3 characters and "Plus" ends at 7, so both spans cover only the text appended
        // inside the block.
        val text = SpannableStringBuilder("Go ").withSpan(bold, red) { append("Plus") }

        assertEquals(setOf(bold, red), text.getSpans(0, text.length, Any::class.java).toSet())
        assertEquals(3, text.getSpanStart(bold))
        assertEquals(7, text.getSpanEnd(red))
    }

    @Test
    fun timeUnderAnHourIsTheSameInAHalfHourZone() {
        val zone = TimeZone.getDefault()
        // Asia/Kolkata is a half-hour offset zone, where any dependence on the default zone would
        // show up in the minutes; the finally restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            // 125 000 is read as milliseconds: 125 s gives "02:05".
            assertEquals("02:05", 125_000.secondsToTime())
            assertEquals("02:05", 125_000L.secondsToTime())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun hidingAfterTwoLoadingsLeavesNoneShown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DialogUtils.showLoadingProgress(activity, "Loading")
        val first = ShadowDialog.getLatestDialog()
        DialogUtils.showLoadingProgress(activity, "Loading")
        // Two shows and one hide: both the first dialog and the latest one must be closed.
        DialogUtils.hideLoadingProgress()

        assertFalse(first.isShowing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
