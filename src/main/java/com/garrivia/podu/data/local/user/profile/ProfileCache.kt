/*
 * Implements the profile cache by passing every call to the user profile DAO, which is taken from
 * the application database on first use. Reads and inserts return the DAO's Rx streams unchanged.
 * A subscription update runs on a new plain thread, so it returns before the update is applied and
 * reports no errors. Removal runs on the calling thread.
 */
package com.garrivia.podu.data.local.user.profile

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.models.SubscriptionDetails

import io.reactivex.Observable
import io.reactivex.Single

class ProfileCache : IProfileCache {

    private val userProfileDao by lazy {
        PoduApplication.appDataBase.userProfileDao()
    }

    override fun getCachedUserProfile(): Observable<UserProfileEntity> = userProfileDao.getProfile()
    override fun insertUserProfile(userProfileEntity: UserProfileEntity): Single<Long> =
        userProfileDao.insertProfile(userProfileEntity)

    override fun updateUserSubscriptionDetails(subscriptionDetails: SubscriptionDetails?) {

        Thread { userProfileDao.updateUserSubscriptionDetails(subscriptionDetails) }.start()

    }

    override fun removeCachedUser() {
        userProfileDao.deleteSavedProfile()
    }
}
