/*
 * Builds a readable device name from the build's manufacturer and model, upper-casing the first
 * letter.
 */
package com.garrivia.podu.utils

import android.os.Build

class DeviceUtils {
    companion object {
        val deviceName: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // The check is case-sensitive: maker "acme" with model "X1" gives "Acme X1", but
                // with model "Acme X1" gives "Acme Acme X1".
                return if (model.startsWith(manufacturer)) {
                    capitalize(model)
                } else {
                    capitalize(manufacturer) + " " + model
                }
            }
        private fun capitalize(str: String?): String {
            if (str == null || str.isEmpty()) {
                return ""
            }
            val first = str[0]
            return if (Character.isUpperCase(first)) {
                str
            } else {
                Character.toUpperCase(first).toString() + str.substring(1)
            }
        }
    }
}
