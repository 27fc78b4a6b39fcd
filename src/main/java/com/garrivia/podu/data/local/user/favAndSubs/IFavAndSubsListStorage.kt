/*
 * Declares how the last played podcast and the favourites-and-subscriptions list are saved and
 * read back; both readers may return null and declare IOException.
 */
package com.garrivia.podu.data.local.user.favAndSubs

import com.garrivia.podu.data.models.AllFavAndSubResponse
import com.garrivia.podu.data.models.Podcast
import java.io.IOException

interface IFavAndSubsListStorage {


    fun saveLatestPodcast(podcast: Podcast)
    @Throws(IOException::class)
    fun getLatestPodcast(): Podcast?
    fun saveFavsAndSubsList(favsAndSubs: AllFavAndSubResponse)
    @Throws(IOException::class)
    fun getFavsAndSubsList(): AllFavAndSubResponse?


}
