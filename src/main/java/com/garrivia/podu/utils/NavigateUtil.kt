/*
 * Looks up the fragment's NavController, returning null when the lookup throws.
 */
package com.garrivia.podu.utils

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController

fun Fragment.findNavControllerSafely(): NavController? = try {
    findNavController()
} catch (e: Throwable) {
    null
}
