/*
 * Holds a Facebook user's id, token, name, email and image URL as a Parcelable. writeToParcel and
 * createFromParcel must agree on the same order of five strings.
 */
package com.garrivia.podu.data.models

import android.os.Parcel
import android.os.Parcelable

data class FacebookUser(val id: String,
                        val fbToken: String,
                        val name: String,
                        val email: String,
                        val imageUrl: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(id)
            writeString(fbToken)
            writeString(name)
            writeString(email)
            writeString(imageUrl)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacebookUser> = object : Parcelable.Creator<FacebookUser> {
            // Each readString result is forced non-null with !!, so a parcel holding a null string
            // throws instead of building a partial user. Reading in a different order from
            // writeToParcel would swap fields without any error, since every field is a String.
            override fun createFromParcel(parcel: Parcel): FacebookUser {
                return parcel.run {
                    FacebookUser(
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!)
                }
            }

            override fun newArray(size: Int): Array<FacebookUser?> {
                return Array(size) { null }
            }
        }
    }
}
