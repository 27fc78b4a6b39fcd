/*
 * Declares the subscription calls, listing subscriptions and toggling one show by id, each
 * returning an RxJava Single.
 */
package com.garrivia.podu.data.remote.favorites

import com.garrivia.podu.data.models.SubscriptionsResponse
import com.garrivia.podu.data.models.ToggleSubscriptionResponse
import io.reactivex.Single

interface ISubscriptionsServices {
    fun getSubscriptions(): Single<SubscriptionsResponse>

    fun toggleSubscribedShow(id: Int): Single<ToggleSubscriptionResponse>
}
