/*
 * Reads the user's Plus status from shared LiveData and downloaded podcasts from a stored string
 * of ids.
 */
package com.garrivia.podu.utils

import androidx.lifecycle.MutableLiveData
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.data.models.UserSubscriptionTypes

object PlusUserUtils {
    val userPlusStatus = MutableLiveData<SubscriptionDetails?>()

    /**
     * False until subscription details have been set.
     */
    fun isPlusUser(): Boolean =
        userPlusStatus.value?.userSubscriptionType == UserSubscriptionTypes.PLUS_ACTIVE

    /**
     * Looks for the id wrapped in double dashes.
     */
    fun isPodcastDownloaded(podcastId: String?): Boolean =
        SharedPref.getStringFromSharedPrefs("DOWNLOADED_PODCASTS_IDS_KEY").contains("--$podcastId--")
}
