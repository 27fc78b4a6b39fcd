/*
 * Keeps one cached user profile: insertProfile replaces a row with the same id, getProfile streams
 * the first row, and deleteSavedProfile clears the table.
 */
package com.garrivia.podu.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.models.SubscriptionDetails
import io.reactivex.Observable
import io.reactivex.Single

@Dao
interface UserProfileDao{

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertProfile(profileEntity: UserProfileEntity): Single<Long>

    /**
     * While the table is empty, Room emits nothing, so subscribers wait until a profile is
     * inserted.
     */
    @Query("SELECT * FROM profile LIMIT 1")
    fun getProfile():Observable<UserProfileEntity>

    @Query("DELETE FROM profile")
    fun deleteSavedProfile()

    /**
     * With no WHERE clause, every profile row receives the new details.
     */
    @Query("UPDATE profile SET subscriptionDetails =:subscriptionDetails")
    fun updateUserSubscriptionDetails(subscriptionDetails: SubscriptionDetails?)

}
