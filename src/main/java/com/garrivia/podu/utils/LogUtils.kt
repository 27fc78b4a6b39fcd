/*
 * Holds one log function taking a tag and a message.
 */
package com.garrivia.podu.utils

object LogUtils {

    fun log(tag: String, logMessage: String) {
    }


}
