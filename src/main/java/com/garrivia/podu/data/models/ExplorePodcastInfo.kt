/*
 * Holds an explore entry's id, show id and position. Moshi reads it from JSON, taking showId from
 * the show_id key, and it is Parcelable so it can pass between Android components.
 */
package com.garrivia.podu.data.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class ExplorePodcastInfo(val id: Int,
                              @Json(name = "show_id") val showId: Int,
                              val position: Int) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes id, showId and position in that order. createFromParcel reads them back by position
     * alone, so changing the order on one side only would silently swap the values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeInt(id)
        writeInt(showId)
        writeInt(position)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExplorePodcastInfo> = object : Parcelable.Creator<ExplorePodcastInfo> {
            override fun createFromParcel(parcel: Parcel) =
                ExplorePodcastInfo(parcel.readInt(), parcel.readInt(), parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<ExplorePodcastInfo?>(size)
        }
    }
}
