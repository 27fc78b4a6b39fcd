/*
 * Converts dp to pixels by the system display density, dropping any fraction.
 */
package com.garrivia.podu.utils

import android.content.res.Resources

object ViewUtil {

    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
