package com.garrivia.podu.data.local.db.dao

import androidx.room.TypeConverter
import com.garrivia.podu.data.models.Avatar
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Avatar is kept as JSON text in one Room column; both methods must use the same Moshi adapter, or
 * stored rows stop reading back.
 */
class AvatarTypeConverter {

    @TypeConverter
    fun fromString(value: String): Avatar? {
        return Moshi.Builder().build().adapter<Avatar>(
            Types.newParameterizedType(Avatar::class.java)
        ).fromJson(value)
    }


    @TypeConverter
    fun fromAvatar(avatar: Avatar?): String {
        return Moshi.Builder().build().adapter<Avatar>(
            Types.newParameterizedType(Avatar::class.java)
        ).toJson(avatar)
    }
}
