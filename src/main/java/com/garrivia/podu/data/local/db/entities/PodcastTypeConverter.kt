/*
 * Turns a Podcast into JSON text and back, the kind of value held in the podcast column of the
 * three podcast entities; each call builds a new Moshi.
 */
package com.garrivia.podu.data.local.db.entities

import androidx.room.TypeConverter
import com.garrivia.podu.data.models.Podcast
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class PodcastTypeConverter {
    @TypeConverter
    fun  fromString(value: String):Podcast?{
        return  Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<Podcast>(Podcast::class.java).fromJson(value)
    }


    @TypeConverter
    fun  fromPodcast(podcast: Podcast?): String{
        return  Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<Podcast>(Podcast::class.java).toJson(podcast)
    }
}
