/*
 * Serializes SubscriptionDetails to JSON text and back, the kind of value
 * updateUserSubscriptionDetails writes into a single column.
 */
package com.garrivia.podu.data.local.db.dao

import androidx.room.TypeConverter
import com.garrivia.podu.data.models.SubscriptionDetails
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class SubscriptionTypeConverter {

    @TypeConverter
    fun fromString(value: String): SubscriptionDetails? {
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<SubscriptionDetails>(
            SubscriptionDetails::class.java
        ).fromJson(value)
    }


    /**
     * Like the other converters, it builds a new Moshi with Kotlin reflection support on every
     * call.
     */
    @TypeConverter
    fun fromSubscriptionDetails(subscriptionDetails: SubscriptionDetails?): String {
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<SubscriptionDetails>(
            SubscriptionDetails::class.java
        ).toJson(subscriptionDetails)
    }
}
