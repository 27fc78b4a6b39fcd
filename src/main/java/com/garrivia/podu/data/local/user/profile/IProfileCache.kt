/*
 * Declares the local user profile cache: an observable read, an insert that emits a Long, an
 * update of subscription details and a removal.
 */
package com.garrivia.podu.data.local.user.profile

import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.models.SubscriptionDetails

import io.reactivex.Observable
import io.reactivex.Single

interface IProfileCache {

    fun getCachedUserProfile(): Observable<UserProfileEntity>
    fun insertUserProfile(userProfileEntity: UserProfileEntity): Single<Long>
    fun updateUserSubscriptionDetails(subscriptionDetails: SubscriptionDetails?)
    fun removeCachedUser()

}
