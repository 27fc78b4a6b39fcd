/*
 * Subscription states, each paired with the string value held in state.
 */
package com.garrivia.podu.data.models

enum class UserSubscriptionTypes(val state: String) {
    PLUS_ACTIVE("active"),
    PLUS_ACTIVE_NEW("active_new"),
    PLUS_INACTIVE("inactive"),
    FREE("free")
}
