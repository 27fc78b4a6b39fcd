/*
 * Gathers the app's remote services, local stores and caches behind one singleton, so callers have
 * a single entry point instead of building service objects themselves. Each interface method is
 * forwarded unchanged to one private implementation for the interface it belongs to. No logic,
 * caching or error handling is added here. Calls into the remote packages return RxJava Single
 * values, cached podcast lists and the cached profile return Observable streams, and stored
 * credentials return plain values synchronously. Three paging helpers are exposed directly as
 * public fields, outside any interface.
 */
package com.garrivia.podu.data

import com.garrivia.podu.data.local.auth.AuthStorage
import com.garrivia.podu.data.local.auth.IAuthStorage
import com.garrivia.podu.data.local.db.entities.ListenedPodcastsEntity
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.local.podcasts.CachedPodcastsServices
import com.garrivia.podu.data.local.podcasts.ICachedPodcastsServices
import com.garrivia.podu.data.local.user.favAndSubs.FavAndSubsListStorage
import com.garrivia.podu.data.local.user.favAndSubs.IFavAndSubsListStorage
import com.garrivia.podu.data.local.user.profile.IProfileCache
import com.garrivia.podu.data.local.user.profile.ProfileCache
import com.garrivia.podu.data.models.AllFavAndSubResponse
import com.garrivia.podu.data.models.AllShowsResponse
import com.garrivia.podu.data.models.AppConfigInfoResponse
import com.garrivia.podu.data.models.AuthResponse
import com.garrivia.podu.data.models.AvatarsResponse
import com.garrivia.podu.data.models.BaseResponse
import com.garrivia.podu.data.models.EpisodesResponse
import com.garrivia.podu.data.models.FavoritesResponse
import com.garrivia.podu.data.models.FreeEpisodeResponse
import com.garrivia.podu.data.models.HomeResponse
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.PurchaseRecordRequest
import com.garrivia.podu.data.models.SearchPodcastsResponse
import com.garrivia.podu.data.models.SearchShowsResponse
import com.garrivia.podu.data.models.ShowDetailsResponse
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.data.models.SubscriptionStatusResponse
import com.garrivia.podu.data.models.SubscriptionsResponse
import com.garrivia.podu.data.models.ToggleFavoriteResponse
import com.garrivia.podu.data.models.ToggleSubscriptionResponse
import com.garrivia.podu.data.models.TopSearchedResponse
import com.garrivia.podu.data.remote.auth.AuthServices
import com.garrivia.podu.data.remote.auth.IAuthServices
import com.garrivia.podu.data.remote.favorites.FavoritesServices
import com.garrivia.podu.data.remote.favorites.IFavoritesServices
import com.garrivia.podu.data.remote.favorites.ISubscriptionsServices
import com.garrivia.podu.data.remote.favorites.SubscriptionsServices
import com.garrivia.podu.data.remote.home.HomeServices
import com.garrivia.podu.data.remote.home.IHomeServices
import com.garrivia.podu.data.remote.notifications.INotificationServices
import com.garrivia.podu.data.remote.notifications.NotificationServices
import com.garrivia.podu.data.remote.plus.IPaymentServices
import com.garrivia.podu.data.remote.plus.PaymentServices
import com.garrivia.podu.data.remote.profile.IProfileServices
import com.garrivia.podu.data.remote.profile.ProfileServices
import com.garrivia.podu.data.remote.search.ISearchServices
import com.garrivia.podu.data.remote.search.SearchServices
import com.garrivia.podu.data.remote.shows.IShowsServices
import com.garrivia.podu.data.remote.shows.ShowsPaginationService
import com.garrivia.podu.data.remote.shows.ShowsServices
import com.garrivia.podu.data.remote.tracking.IPlayerTrackingServices
import com.garrivia.podu.data.remote.tracking.PlayerTrackingServices
import com.garrivia.podu.feature.plus.promo.model.SubscribePromoResponse
import com.garrivia.podu.feature.plus.promo.model.VerifyPromoResponse
import com.garrivia.podu.feature.search.paging.SearchPodcastsPaging
import com.garrivia.podu.feature.search.paging.SearchShowsPaging

import io.reactivex.Observable
import io.reactivex.Single

import java.io.IOException

/**
 * As a Kotlin object, DataManager is built once, on first access, with thread-safe class
 * initialization. Every field below is created at that moment in declaration order, so all
 * seventeen helper constructors run on whichever thread first touches DataManager. It implements
 * fourteen interfaces and holds one private delegate for each, so a method added to any of them
 * needs a matching forwarding method here or the object stops compiling.
 */
object DataManager: ISearchServices, IAuthServices, IFavoritesServices, ISubscriptionsServices, IAuthStorage,
    IFavAndSubsListStorage, IProfileServices, IProfileCache, IShowsServices, IHomeServices, IPlayerTrackingServices,
    INotificationServices, IPaymentServices, ICachedPodcastsServices {

    /**
     * The three paging helpers are public and typed by their concrete classes, so callers reach
     * them as DataManager.showsPaginationService and so on. Because the single object owns them,
     * any state they hold is shared by every caller.
     */
    val showsPaginationService = ShowsPaginationService()
    val searchPodcastsService = SearchPodcastsPaging()
    val searchShowsService = SearchShowsPaging()

    /**
     * Each delegate is declared by its interface type, so switching implementations only means
     * changing the constructor call. The forwarding methods depend only on the interface.
     */
    private val searchServices: ISearchServices = SearchServices()
    private val authServices: IAuthServices = AuthServices()
    private val favoritesServices: IFavoritesServices = FavoritesServices()
    private val subscriptionsServices: ISubscriptionsServices = SubscriptionsServices()
    /**
     * authStorage backs the save and get pairs for email, password, token, id, facebook id and
     * facebook token. Its getters return a non-null String or Int directly, with no Rx wrapper.
     */
    private val authStorage: IAuthStorage = AuthStorage()
    private val favAndSubsListStorage: IFavAndSubsListStorage = FavAndSubsListStorage()
    private val profileServices: IProfileServices = ProfileServices()
    private val profileCache: IProfileCache = ProfileCache()
    private val showsServices: IShowsServices = ShowsServices()
    private val homeServices: IHomeServices = HomeServices()
    private val playerTrackingServices: IPlayerTrackingServices = PlayerTrackingServices()
    private val notificationServices: INotificationServices = NotificationServices()
    private val paymentServices: IPaymentServices = PaymentServices()
    /**
     * cachedPodcastsServices backs the custom queue, downloaded and listened podcast methods. Its
     * list getters return Observable, which may emit more than once, unlike the Single results of
     * the remote services.
     */
    private val cachedPodcastsServices: ICachedPodcastsServices = CachedPodcastsServices()

    /**
     * Like every method below, this passes its arguments in the same order to the delegate and
     * returns the delegate's result untouched. Errors therefore reach the subscriber exactly as
     * the delegate produces them.
     */
    override fun activateGiftCard(card: String, pinCode: String): Single<BaseResponse> = paymentServices.activateGiftCard(card, pinCode)

    override fun addAdverInteraction(podcastId: Int, advertisementId: String, userId: Int): Single<BaseResponse> = playerTrackingServices.addAdverInteraction(podcastId, advertisementId, userId)

    override fun addAdverPlayed(podcastId: Int, advertisementId: String, userId: Int): Single<BaseResponse> = playerTrackingServices.addAdverPlayed(podcastId, advertisementId, userId)

    /**
     * Methods with no stated return type, such as this one, take their type from the delegate
     * call. That type must still match the overridden interface signature, so a change in the
     * delegate's return type shows up as a compile error here.
     */
    override fun addCustomQueuePodcast(podcast: Podcast) = cachedPodcastsServices.addCustomQueuePodcast(podcast)

    override fun addDownloadedPodcast(podcast: Podcast) = cachedPodcastsServices.addDownloadedPodcast(podcast)

    /**
     * newProgress and updateTimeStamp are both Long and are passed by position, so swapping them
     * at a call site still compiles.
     */
    override fun addListenedPodcast(podcast: Podcast, newProgress: Long, updateTimeStamp: Long) = cachedPodcastsServices.addListenedPodcast(podcast, newProgress, updateTimeStamp)

    override fun addNewCustomQueuePodcasts(podcasts: List<Podcast>) = cachedPodcastsServices.addNewCustomQueuePodcasts(podcasts)

    override fun addNewPodcastPlayed(podcastId: Int, userId: Int): Single<BaseResponse> = playerTrackingServices.addNewPodcastPlayed(podcastId, userId)

    override fun cancelSubscriptionWithAnotherMethod(subscriptionType: String): Single<BaseResponse> = paymentServices.cancelSubscriptionWithAnotherMethod(subscriptionType)

    override fun checkIfUserEmailIsActivated(): Single<BaseResponse> = profileServices.checkIfUserEmailIsActivated()

    override fun forgetPass(email: String): Single<BaseResponse> = authServices.forgetPass(email)

    /**
     * The AllFavAndSubResponse returned here is the same type that saveFavsAndSubsList accepts and
     * getFavsAndSubsList returns, so a fetched result can be stored as is.
     */
    override fun getAllFavoritesAndSubscribedIds(): Single<AllFavAndSubResponse> = favoritesServices.getAllFavoritesAndSubscribedIds()

    override fun getAllShows(): Single<AllShowsResponse> = showsServices.getAllShows()

    override fun getAppConfigs(): Single<AppConfigInfoResponse> = homeServices.getAppConfigs()

    override fun getCachedUserProfile(): Observable<UserProfileEntity> = profileCache.getCachedUserProfile()

    override fun getCurrentUserPlusStatus(): Single<SubscriptionStatusResponse> = paymentServices.getCurrentUserPlusStatus()

    override fun getCustomQueuePodcasts(): Observable<List<Podcast>> = cachedPodcastsServices.getCustomQueuePodcasts()

    override fun getDownloadPodcastById(id: Int): Single<Podcast> = cachedPodcastsServices.getDownloadPodcastById(id)

    override fun getDownloaded(): Observable<List<Podcast>> = cachedPodcastsServices.getDownloaded()

    /**
     * All five parameters are Int and are forwarded in order, so a misordered call compiles.
     * orderDescending is an Int, not a Boolean, and the values it accepts are decided by
     * showsServices.
     */
    override fun getEpisodes(showId: Int, seasonId: Int, pageSize: Int, page: Int, orderDescending: Int): Single<EpisodesResponse> = showsServices.getEpisodes(showId, seasonId, pageSize, page, orderDescending)

    override fun getFavorites(): Single<FavoritesResponse> = favoritesServices.getFavorites()

    @Throws(IOException::class)
    override fun getFavsAndSubsList(): AllFavAndSubResponse? = favAndSubsListStorage.getFavsAndSubsList()

    override fun getHomeInfo(): Single<HomeResponse> = homeServices.getHomeInfo()

    /**
     * This has the same contract as getFavsAndSubsList: it may throw IOException and may return
     * null. Kotlin callers must handle both, even though the compiler does not force them to catch
     * the exception.
     */
    @Throws(IOException::class)
    override fun getLatestPodcast(): Podcast? = favAndSubsListStorage.getLatestPodcast()

    /**
     * Unlike getListenedPodcasts, which yields Podcast lists, this returns a
     * ListenedPodcastsEntity. Its result is not interchangeable with those list items.
     */
    override fun getListenedPodcastById(id: Int): Single<ListenedPodcastsEntity> = cachedPodcastsServices.getListenedPodcastById(id)

    override fun getListenedPodcasts(): Observable<List<Podcast>> = cachedPodcastsServices.getListenedPodcasts()

    /**
     * getPodcastDetails and getShowFreeEpisode share the FreeEpisodeResponse type, but one takes a
     * podcast id and the other a show id. Both ids are Int, so passing the wrong kind compiles.
     */
    override fun getPodcastDetails(podcastId: Int): Single<FreeEpisodeResponse> = showsServices.getPodcastDetails(podcastId)

    override fun getSearchPodcasts(query: String, page: Int): Single<SearchPodcastsResponse> = searchServices.getSearchPodcasts(query, page)

    override fun getSearchShows(query: String, page: Int): Single<SearchShowsResponse> = searchServices.getSearchShows(query, page)

    /**
     * showId and slug are forwarded without any check here, so an empty slug or a mismatched pair
     * reaches showsServices unchanged.
     */
    override fun getShowDetails(showId: Int, slug: String): Single<ShowDetailsResponse> = showsServices.getShowDetails(showId, slug)

    override fun getShowFreeEpisode(showId: Int): Single<FreeEpisodeResponse> = showsServices.getShowFreeEpisode(showId)

    override fun getSubscriptions(): Single<SubscriptionsResponse> = subscriptionsServices.getSubscriptions()

    override fun getTopSearchedShows(): Single<TopSearchedResponse> = searchServices.getTopSearchedShows()

    override fun getUserAvailableAvatars(): Single<AvatarsResponse> = profileServices.getUserAvailableAvatars()

    /**
     * These getters read from authStorage synchronously on the calling thread.
     */
    override fun getUserEmail(): String = authStorage.getUserEmail()

    override fun getUserFacebookId(): String = authStorage.getUserFacebookId()

    override fun getUserFacebookToken(): String = authStorage.getUserFacebookToken()

    override fun getUserId(): Int = authStorage.getUserId()

    override fun getUserPassword(): String = authStorage.getUserPassword()

    override fun getUserProfile(): Single<AuthResponse> = profileServices.getUserProfile()

    override fun getUserToken(): String = authStorage.getUserToken()

    /**
     * The Single<Long> comes straight from profileCache, which defines what the number means.
     */
    override fun insertUserProfile(userProfileEntity: UserProfileEntity): Single<Long> = profileCache.insertUserProfile(userProfileEntity)

    override fun invalidateUserTokens(email: String, password: String): Single<AuthResponse> = authServices.invalidateUserTokens(email, password)

    /**
     * email, userId and fbToken are all String, so only their position keeps them in the right
     * order.
     */
    override fun loginFBUser(email: String, userId: String, fbToken: String): Single<AuthResponse> = authServices.loginFBUser(email, userId, fbToken)

    override fun loginUser(email: String, password: String): Single<AuthResponse> = authServices.loginUser(email, password)

    /**
     * The remove methods below each take an Int id, except this one, which takes no argument.
     */
    override fun removeAllCustomQueuePodcasts() = cachedPodcastsServices.removeAllCustomQueuePodcasts()

    override fun removeCachedUser() = profileCache.removeCachedUser()

    override fun removeCustomQueuePodcast(podcastId: Int) = cachedPodcastsServices.removeCustomQueuePodcast(podcastId)

    override fun removeDownloadedPodcast(podcastId: Int) = cachedPodcastsServices.removeDownloadedPodcast(podcastId)

    override fun removeListenedPodcast(podcastId: Int) = cachedPodcastsServices.removeListenedPodcast(podcastId)

    override fun resendPinCode(): Single<BaseResponse> = paymentServices.resendPinCode()

    override fun saveFavsAndSubsList(favsAndSubs: AllFavAndSubResponse) = favAndSubsListStorage.saveFavsAndSubsList(favsAndSubs)

    override fun saveGoogleSubscription(purchaseRecordRequest: PurchaseRecordRequest): Single<BaseResponse> = paymentServices.saveGoogleSubscription(purchaseRecordRequest)

    override fun saveLatestPodcast(podcast: Podcast) = favAndSubsListStorage.saveLatestPodcast(podcast)

    override fun saveUserEmail(email: String) = authStorage.saveUserEmail(email)

    override fun saveUserFacebookId(id: String) = authStorage.saveUserFacebookId(id)

    override fun saveUserFacebookToken(token: String) = authStorage.saveUserFacebookToken(token)

    override fun saveUserId(id: Int) = authStorage.saveUserId(id)

    override fun saveUserPassword(pass: String) = authStorage.saveUserPassword(pass)

    override fun saveUserToken(token: String) = authStorage.saveUserToken(token)

    /**
     * signUpFBUser takes the eight signUpUser arguments followed by userId and fbToken. All ten
     * are String, so a misordered call compiles and the delegate receives the wrong values.
     */
    override fun signUpFBUser(username: String, email: String, password: String, phone: String, dateOfBirth: String, gender: String, deviceType: String, deviceVersion: String, userId: String, fbToken: String): Single<AuthResponse> = authServices.signUpFBUser(username, email, password, phone, dateOfBirth, gender, deviceType, deviceVersion, userId, fbToken)

    override fun signUpUser(username: String, email: String, password: String, phone: String, dateOfBirth: String, gender: String, deviceType: String, deviceVersion: String): Single<AuthResponse> = authServices.signUpUser(username, email, password, phone, dateOfBirth, gender, deviceType, deviceVersion)

    override fun subscribePromoCode(promoCode: String): Single<SubscribePromoResponse> = paymentServices.subscribePromoCode(promoCode)

    override fun subscribeWithOperator(operator: String, language: String): Single<BaseResponse> = paymentServices.subscribeWithOperator(operator, language)

    override fun toggleFavoritePodcast(id: Int): Single<ToggleFavoriteResponse> = favoritesServices.toggleFavoritePodcast(id)

    override fun toggleSubscribedShow(id: Int): Single<ToggleSubscriptionResponse> = subscriptionsServices.toggleSubscribedShow(id)

    override fun updateListenedPodcastDownloadState(podcast: Podcast) = cachedPodcastsServices.updateListenedPodcastDownloadState(podcast)

    override fun updateProfileField(fieldType: String, newValue: String): Single<BaseResponse> = profileServices.updateProfileField(fieldType, newValue)

    /**
     * The nullable SubscriptionDetails is forwarded as is; profileCache decides how null is
     * treated.
     */
    override fun updateUserSubscriptionDetails(subscriptionDetails: SubscriptionDetails?) = profileCache.updateUserSubscriptionDetails(subscriptionDetails)

    /**
     * The token and the isHuawei flag are passed through without being inspected here.
     */
    override fun updateUserToken(newToken: String, isHuawei: Boolean): Single<BaseResponse> = notificationServices.updateUserToken(newToken, isHuawei)

    override fun verifyPromoCode(promoCode: String): Single<VerifyPromoResponse> = paymentServices.verifyPromoCode(promoCode)

    /**
     * operator, code and language are all String and are passed by position, in the same order
     * subscribeWithOperator uses for operator and language.
     */
    override fun verifySubscriptionWithOperator(operator: String, code: String, language: String): Single<BaseResponse> = paymentServices.verifySubscriptionWithOperator(operator, code, language)


}
