/*
 * Converts the profile Flags object to and from JSON text for a single Room column, creating a new
 * Moshi with Kotlin reflection adapters on each call.
 */
package com.garrivia.podu.data.local.db.dao

import androidx.room.TypeConverter
import com.garrivia.podu.data.models.Flags
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class ProfileFlagsTypeConverter {
    @TypeConverter
    fun fromString(value: String): Flags? {
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<Flags>(
            Flags::class.java
        ).fromJson(value)
    }


    @TypeConverter
    fun fromFlags(profileFlags: Flags?): String {
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<Flags>(
            Flags::class.java
        ).toJson(profileFlags)
    }
}
