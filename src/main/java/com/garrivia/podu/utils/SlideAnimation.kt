/*
 * Each frame sets the view's layout height by linear interpolation and requests a layout; the
 * listener installed at construction passes on only the end event.
 */
package com.garrivia.podu.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates a view's height from fromHeight to toHeight; onEnd runs when the animation ends.
 */
class SlideAnimation(
    private val view: View,
    private val fromHeight: Int,
    private val toHeight: Int,
    onEnd: () -> Unit
) : Animation() {

    init {
        // An Animation keeps one listener, so setting another later drops onEnd.
        setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                onEnd()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // From 0 to 200 at time 0.5 gives 100; toInt truncates.
        view.layoutParams.height = (fromHeight + (toHeight - fromHeight) * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean = true
}
