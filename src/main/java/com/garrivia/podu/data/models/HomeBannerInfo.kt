/*
 * Holds a banner's id, show id and position. Moshi reads showId from the show_id key, and the
 * class is Parcelable so it can pass between components.
 */
package com.garrivia.podu.data.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class HomeBannerInfo(
    val id: Int,
    @Json(name = "show_id") val showId: Int,
    val position: Int) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes the three ints in declaration order, and createFromParcel reads them back in the same
     * order by position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeInt(id)
        writeInt(showId)
        writeInt(position)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HomeBannerInfo> = object : Parcelable.Creator<HomeBannerInfo> {
            override fun createFromParcel(parcel: Parcel) =
                HomeBannerInfo(parcel.readInt(), parcel.readInt(), parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<HomeBannerInfo?>(size)
        }
    }
}
