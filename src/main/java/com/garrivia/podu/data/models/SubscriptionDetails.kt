/*
 * Holds one subscription record decoded by Moshi, with snake_case JSON keys mapped to camelCase
 * properties. A derived property turns the free-text status into a UserSubscriptionTypes value.
 */
package com.garrivia.podu.data.models

import com.squareup.moshi.Json
import java.util.Locale

data class SubscriptionDetails(
    val id: Int,
    @Json(name = "created_at")
    val createdAt: String,
    @Json(name = "updated_at")
    val updatedAt: String,
    @Json(name = "user_id")
    val userId: Int,
    @Json(name = "subscription_type")
    val subscriptionType: String,
    val status: String,
    var billingDate: String,
) {
    val userSubscriptionType: UserSubscriptionTypes
        get() {
            // The status is lowercased with Locale.ENGLISH so device locale cannot change the
            // letters. It is then matched against each entry's state string.
            return when (status.lowercase(Locale.ENGLISH)) {
                // Two distinct states both count as an active plus subscription.
                UserSubscriptionTypes.PLUS_ACTIVE.state, UserSubscriptionTypes.PLUS_ACTIVE_NEW.state -> {
                    UserSubscriptionTypes.PLUS_ACTIVE
                }
                UserSubscriptionTypes.PLUS_INACTIVE.state -> {
                    UserSubscriptionTypes.PLUS_INACTIVE
                }
                else -> {
                    // Any other status, including an empty one, is treated as FREE.
                    UserSubscriptionTypes.FREE
                }
            }
        }
}
