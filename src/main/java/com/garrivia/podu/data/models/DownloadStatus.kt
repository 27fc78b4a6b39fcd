/*
 * Parcelable download-state enum, so a value can be passed through a Parcel.
 */
package com.garrivia.podu.data.models

import android.os.Parcel
import android.os.Parcelable

enum class DownloadStatus(val state: Int) : Parcelable {
    NOT_DOWNLOADED(0), IN_PROGRESS(1), DOWNLOADED(2);

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the constant's name rather than state, so createFromParcel can rebuild it with
     * valueOf, and renaming a constant breaks reading any parcel holding the old name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        run {
            out.writeString(name)
        }
    }

    class Creator : Parcelable.Creator<DownloadStatus> {
        override fun createFromParcel(parcel: Parcel): DownloadStatus {
            // valueOf throws if the string matches no constant, and the !! throws if the string is
            // null.
            return DownloadStatus.valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<DownloadStatus?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadStatus> = Creator()
    }
}
