/*
 * Converts an Avatar to and from JSON text so Room can keep it in a single column, building a
 * fresh Moshi instance with Kotlin reflection adapters on every call.
 */
package com.garrivia.podu.data.local.db.dao

import androidx.room.TypeConverter
import com.garrivia.podu.data.models.Avatar
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class AvatarTypeConverter {

    @TypeConverter
    fun fromString(value: String): Avatar? {
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<Avatar>(
            Avatar::class.java
        ).fromJson(value)
    }


    @TypeConverter
    fun fromAvatar(avatar: Avatar?): String {
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<Avatar>(
            Avatar::class.java
        ).toJson(avatar)
    }
}
