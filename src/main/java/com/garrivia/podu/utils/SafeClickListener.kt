package com.garrivia.podu.utils

import android.os.SystemClock
import android.view.View

/** Passes a click on only when the last one was at least [interval] ms ago. */
class SafeClickListener(
    private val interval: Int = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {
    private var lastClickTime: Long? = null

    override fun onClick(v: View) {
        if (lastClickTime?.let { SystemClock.elapsedRealtime() - it < interval } == true) return
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
