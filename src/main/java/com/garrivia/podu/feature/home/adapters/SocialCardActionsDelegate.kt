/*
 * Callback for taps on a social card, receiving that card's info.
 */
package com.garrivia.podu.feature.home.adapters

import com.garrivia.podu.data.models.SocialCardInfo

interface SocialCardActionsDelegate {
    fun onSocialCardClicked(cardInfo: SocialCardInfo)
}
