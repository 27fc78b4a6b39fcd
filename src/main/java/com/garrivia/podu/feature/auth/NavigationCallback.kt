/*
 * Lets a fragment ask its host to show another fragment.
 */
package com.garrivia.podu.feature.auth

import androidx.fragment.app.Fragment

interface NavigationCallback {
    fun changeFragment(fragment: Fragment)
}
