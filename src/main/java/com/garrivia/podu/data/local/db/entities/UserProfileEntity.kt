/*
 * Room entity for the user's profile that also serves as a Moshi model, with @Json names mapping
 * snake_case keys such as avatar_obj onto properties.
 */
package com.garrivia.podu.data.local.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garrivia.podu.data.models.Avatar
import com.garrivia.podu.data.models.Flags
import com.garrivia.podu.data.models.SubscriptionDetails
import com.squareup.moshi.Json

@Entity(tableName = "profile")
data class UserProfileEntity(
    @PrimaryKey(autoGenerate = false)
    @Json(name = "id") val id: Int,

    @Json(name = "username") val username: String,
    @Json(name = "email") var email: String,
    @Json(name = "email_activated") val emailActivated: Int,
    @Json(name = "phone_number") var phoneNumber: String?,
    @Json(name = "avatar_obj") var avatar: Avatar?,
    @Json(name = "gender") val gender: String?,
    @Json(name = "date_of_birth") val dateOfBirth: String?,
    @Json(name = "device_type") val deviceType: String?,
    @Json(name = "device_version") val deviceVersion: String?,
    @Json(name = "flags") val flags: Flags?,
    val subscriptionDetails : SubscriptionDetails?
)
