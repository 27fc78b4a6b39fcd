/*
 * Holds two integer page settings and a reload flag that defaults to false.
 */
package com.garrivia.podu.data.models.states

data class UserPageConfigPrefs(
        val sortByType: Int,
        val displayType: Int,
        val reloadData: Boolean = false
)
