package com.garrivia.podu.utils

import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.models.states.CustomAudioAd
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * The audio ad now playing and its tracking: listens and actions are counted on the server against
 * the podcast the ad plays before.
 */
object PoduAdsManager {

    var currentCustomAd: CustomAudioAd? = null

    fun recordAdListen(adId: String) {
        DataManager.addAdverPlayed(PlayerManager.getCurrentPodcast?.id ?: 0, adId, DataManager.getUserId())
            .subscribeOn(Schedulers.io())
            .subscribeBy(onSuccess = { }, onError = { })
    }

    fun recordAdAction(adId: String) {
        DataManager.addAdverInteraction(PlayerManager.getCurrentPodcast?.id ?: 0, adId, DataManager.getUserId())
            .subscribeOn(Schedulers.io())
            .subscribeBy(onSuccess = { }, onError = { })
    }
}
