/*
 * Hosts a bottom-navigation shell of tab fragments and a mini player that can be dragged, flung or
 * tapped open into a full podcast details screen. Player actions go to a shared streaming manager
 * held by PlayerManager. onCreate picks the tab list by login state and adds all tab fragments,
 * hiding all but the first. It then wires view models, billing, ads and analytics. A tab switch
 * hides the active fragment and shows the chosen one, while other screens replace the container
 * and go on the back stack. Between onStart and onStop the activity is the streaming manager's
 * session callback, and its playback, progress and ad events update both the mini player and the
 * details screen.
 */
package com.garrivia.podu.feature.navigation

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.media.session.PlaybackStateCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.marginBottom
import androidx.core.view.marginTop
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.models.AdPlace
import com.garrivia.podu.data.models.Podcast
import com.garrivia.podu.data.models.PurchaseRecordRequest
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.data.models.UserSubscriptionTypes
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.home.HomeFragment
import com.garrivia.podu.feature.home.HomeViewModel
import com.garrivia.podu.feature.more.MoreActionsFragment
import com.garrivia.podu.feature.my_library.MyLibraryFragment
import com.garrivia.podu.feature.my_library.continue_listening.ContinueListeningViewModel
import com.garrivia.podu.feature.my_library.downloads.DownloadsViewModel
import com.garrivia.podu.feature.my_library.favorites.FavoritesViewModel
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsViewModel
import com.garrivia.podu.feature.plus.PlusViewModel
import com.garrivia.podu.feature.search.SearchFragment
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import com.garrivia.podu.feature.shows.categories.ShowsFragment
import com.garrivia.podu.player.audiostreamer.AudioStreamingManager
import com.garrivia.podu.player.audiostreamer.CurrentSessionCallback
import com.garrivia.podu.player.audiostreamer.MediaMetaData
import com.garrivia.podu.utils.GooglePageAdsManager
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.LogUtils
import com.garrivia.podu.utils.NetworkUtil
import com.garrivia.podu.utils.PlayerManager
import com.garrivia.podu.utils.PlusUserUtils
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.getDisplaySize
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.log
import com.garrivia.podu.utils.navigateToSubscriptionFlowOrSignUp
import com.garrivia.podu.utils.timeToSeconds
import com.garrivia.podu.utils.toMediaMetaData
import com.garrivia.podu.utils.visible
import com.garrivia.podu.views.bottom_sheets.queue_sheet.CustomQueueViewModel
import com.garrivia.podu.views.podcast_details_view.PodcastDetailsView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_navigation.*
import kotlin.math.abs

/**
 * Acts as three things: the NavigationDelegate that fragments use to change screens, the
 * PodcastPlayerActionsDelegate behind the details view's controls, and the CurrentSessionCallback
 * for streaming events. fragmentsList and activeFragment are lateinit, so onCreate must set them
 * before any tab selection or back press runs.
 */
class NavigationActivity : BaseLangSupportedActivity(), NavigationDelegate,
    PodcastDetailsView.PodcastPlayerActionsDelegate, CurrentSessionCallback {


    /**
     * Each tab selection first pops the top back-stack entry and closes the details screen. It
     * then hides activeFragment and shows the fragment at the tab's index, which relies on
     * initAllFragments having already added every tab fragment. Returning true lets the view mark
     * the item as selected; an unknown id returns false.
     */
    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            cleanOtherFragments()
            return@OnNavigationItemSelectedListener when (item.itemId) {
                R.id.navigation_home -> {
                    supportFragmentManager.beginTransaction().hide(activeFragment)
                        .show(fragmentsList[0]).commit()
                    activeFragment = fragmentsList[0]
                    true
                }
                R.id.navigation_shows -> {
                    supportFragmentManager.beginTransaction().hide(activeFragment)
                        .show(fragmentsList[1]).commit()
                    activeFragment = fragmentsList[1]
                    // Only the shows tab sets userVisibleHint to true when shown; the other tabs
                    // rely on hide and show alone.
                    activeFragment.userVisibleHint = true
                    true
                }
                R.id.navigation_library -> {
                    supportFragmentManager.beginTransaction().hide(activeFragment)
                        .show(fragmentsList[2]).commit()
                    activeFragment = fragmentsList[2]
                    true
                }
                R.id.navigation_more -> {
                    // hide the currently active fragment before switching it
                    val transaction = supportFragmentManager.beginTransaction().hide(activeFragment)
                    // Logged-in users have four tabs, with MoreActionsFragment at index 3. Guests
                    // have three tabs, with MoreActionsFragment at index 2. activeFragment is
                    // assigned inside each branch so that it always matches the fragment being
                    // shown.
                    val index =
                        if (SharedPref.hasUserLoggedIn()) { activeFragment = fragmentsList[3]; 3 } else { activeFragment = fragmentsList[2]; 2 }
                    transaction.show(fragmentsList[index]).commit()
                    true
                }
                else -> false
            }
        }
    /**
     * Each view model is scoped to this activity through ViewModelProviders.of(this) and is only
     * created the first time it is used.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }
    private val favViewModel: FavoritesViewModel by lazy {
        ViewModelProviders.of(this).get(FavoritesViewModel::class.java)
    }
    private val subsViewModel: SubscriptionsViewModel by lazy {
        ViewModelProviders.of(this).get(SubscriptionsViewModel::class.java)
    }
    private val plusViewModel: PlusViewModel by lazy {
        ViewModelProviders.of(this).get(PlusViewModel::class.java)
    }

    private val downloadViewModel: DownloadsViewModel by lazy {
        ViewModelProviders.of(this).get(DownloadsViewModel::class.java)
    }

    private val continueListeningViewModel: ContinueListeningViewModel by lazy {
        ViewModelProviders.of(this).get(ContinueListeningViewModel::class.java)
    }

    /**
     * Assigned in configBilling, which onCreate calls. The purchase listener and the reconnect
     * handler both use it, so neither may run before that.
     */
    private lateinit var billingClient: BillingClient


    private val customQueueViewModel: CustomQueueViewModel by lazy {
        ViewModelProviders.of(this).get(CustomQueueViewModel::class.java)
    }


    /**
     * Tab fragments in menu order: home, shows, then library and more for logged-in users, or only
     * more for guests. Its size, 4 or 3, decides which indexes the tab listener and
     * initAllFragments may touch.
     */
    private lateinit var fragmentsList: List<Fragment>
    /**
     * The fragment shown for the selected tab. onBackPressed compares it with fragmentsList[0] to
     * decide whether to go home or leave.
     */
    private lateinit var activeFragment: Fragment
    /**
     * Set by any onScroll on either detector and cleared on the next ACTION_UP. It tells the touch
     * listeners to snap open or closed by the view's position on release.
     */
    private var isPlayerDragged = false


    /**
     * One instance drives the mini player (PODCAST_PLAYER_VIEW) and another drives the details
     * screen (PODCAST_DETAILS_VIEW). The type picks which drag animation runs and what a fling
     * does.
     */
    private inner class MyGestureDetector(private val podcastViewType: Int) :
        GestureDetector.SimpleOnGestureListener() {
        private val playerAlphaOffset = 0.4f
        private val playerDetailsAlphaOffset = 0.1f
        /**
         * Raw Y of the last handled touch. onDown resets it for each gesture, and the details drag
         * advances it after every scroll step.
         */
        private var initialTouchLocation: Float? = null

        /**
         * Returning true claims the gesture, so GestureDetector goes on to report scrolls, flings
         * and taps for it.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            this.initialTouchLocation = e?.rawY
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {

            // Only the absolute vertical speed is checked, not the direction. At or above the
            // threshold, a fling on the mini player opens the details and a fling on the details
            // closes them. Below the threshold the mapping is reversed.
            if (abs(velocityY) >= Constants.SWIPE_THRESHOLD_VELOCITY)
                when (this.podcastViewType) {
                    Constants.PODCAST_PLAYER_VIEW -> openPodcastDetails()
                    Constants.PODCAST_DETAILS_VIEW -> closePodcastDetails()
                }
            else when (this.podcastViewType) {
                Constants.PODCAST_PLAYER_VIEW -> closePodcastDetails()
                Constants.PODCAST_DETAILS_VIEW -> openPodcastDetails()
            }

            return true
        }

        /**
         * A tap on either view opens the details; on the already open details screen it runs the
         * open animation again.
         */
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            openPodcastDetails()
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Marks the gesture as a drag. Movement is applied only while the finger is between
            // the top of the screen and the navigation divider, and only while the details screen
            // is at or below Y -1. A null e2 gives rawY 0.
            isPlayerDragged = true
            val rawY: Float = e2?.rawY ?: 0.0f
            if (0.0f <= rawY && rawY <= navigationDivider.y
                && podcastDetailsScreen.y >= -1f
            ) {
                when (this.podcastViewType) {
                    Constants.PODCAST_PLAYER_VIEW -> handlingPlayerDraggingAnimation(rawY)
                    Constants.PODCAST_DETAILS_VIEW -> handlePlayerDetailsDraggingAnimation(rawY)
                }
            }
            return true
        }

        private fun handlePlayerDetailsDraggingAnimation(actionRawY: Float) {
            // The move is the delta from the previous step. For example, a finger going from 500
            // to 520 px moves the details screen 20 px down, and 520 is stored for the next step.
            // Without an onDown the start counts as 0.
            val offset = actionRawY - (this.initialTouchLocation ?: 0.0f)
            this.initialTouchLocation = actionRawY


            // new Y of the view after this scroll step
            val offsetY =
                podcastDetailsScreen.y + offset

            // Stops at the top edge so the details screen can't be dragged above the screen.
            if (offsetY < 0.0f) return  // never move the view above the top edge
            // Both factors divide the view's Y by the display height minus the navigation bar.
            // With a 2000 px display and a 150 px bar, Y 925 gives 925 / 1850 = 0.5 for both
            // factors.
            val playerOpacityFactor: Float =
                offsetY / (this@NavigationActivity.getDisplaySize().y.toFloat() - navigation.height) // 0 -> 1 as the view moves down
            val playerDetailsOpacityFactor: Float =
                1 - (offsetY / (this@NavigationActivity.getDisplaySize().y.toFloat() - navigation.height)) // 1 -> 0 as the view moves down

            // A zero duration turns the animation into an immediate move, so the view follows the
            // finger. The start action makes the details screen visible in case it was gone.
            podcastDetailsScreen.animate().y(offsetY).setDuration(0)
                .withStartAction { podcastDetailsScreen.visible() }.start()
            // The offsets keep the mini player partly visible near the top: at Y 0 the details
            // alpha is 1 − 0.1 = 0.9 and the player alpha is 0 + 0.4 = 0.4.
            podcastDetailsScreen.alpha = playerDetailsOpacityFactor - this.playerDetailsAlphaOffset

            podcastPlayerContainer.animate().y(offsetY).setDuration(0).start()
            podcastPlayerContainer.alpha = playerOpacityFactor + playerAlphaOffset
        }

        /**
         * Positions both views from the absolute finger Y rather than from a delta, so the mini
         * player's bottom margin sits under the finger. For example, a 120 px player with a 10 px
         * bottom and 8 px top margin and a finger at 1000 places both views at 1000 − 138 = 862.
         */
        private fun handlingPlayerDraggingAnimation(actionRawY: Float) {
            val playerOpacityFactor: Float =
                actionRawY / (this@NavigationActivity.getDisplaySize().y.toFloat() - navigation.height) // 0 -> 1 as the finger moves down
            val playerDetailsOpacityFactor: Float =
                1 - (actionRawY / (this@NavigationActivity.getDisplaySize().y.toFloat() - navigation.height)) // 1 -> 0 as the finger moves down

            val measuredHeight = podcastPlayerContainer.height + podcastPlayerContainer.marginBottom
            val offsetY =
                actionRawY - (measuredHeight + podcastPlayerContainer.marginTop)
            // The return happens before any view is moved, so a finger too close to the top leaves
            // both views where they were.
            if (offsetY < 0.0f) return // never move the player above the top edge
            podcastPlayerContainer.animate().y(offsetY).setDuration(0).start()
            podcastPlayerContainer.alpha = playerOpacityFactor

            podcastDetailsScreen.animate().y(offsetY).setDuration(0)
                .withStartAction { podcastDetailsScreen.visible() }.start()

            // Adding 0.1 makes the details screen faintly visible as soon as the drag starts near
            // the bottom.
            podcastDetailsScreen.alpha = playerDetailsOpacityFactor + playerDetailsAlphaOffset

        }
    }

    /**
     * Each detector wraps its own MyGestureDetector, so the player and the details screen never
     * share initialTouchLocation. Both are built on first use by the touch listeners.
     */
    private val podcastPlayerGestureDetector: GestureDetector by lazy {
        GestureDetector(this, MyGestureDetector(Constants.PODCAST_PLAYER_VIEW))
    }

    private val podcastDetailsGestureDetector: GestureDetector by lazy {
        GestureDetector(this, MyGestureDetector(Constants.PODCAST_DETAILS_VIEW))
    }

    /**
     * Removes the top back-stack entry, such as a pushed show details screen; popBackStack runs
     * asynchronously. It also closes the details screen if it is showing, so the newly selected
     * tab is not covered.
     */
    private fun cleanOtherFragments() {
        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()

        if (podcastDetailsScreen.visibility == View.VISIBLE) {
            closePodcastDetails()
        }

    }

    /**
     * The order of steps matters. The listener and menu are set before the fragments exist.
     * fragmentsList and activeFragment must be set before initAllFragments. The streaming manager
     * is stored in PlayerManager before onStart and the player callbacks read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        fragmentsList = if (SharedPref.hasUserLoggedIn()) {
            // The menu inflated here matches the fragment list, so each tab's position lines up
            // with its index in fragmentsList.
            navigation.inflateMenu(R.menu.user_navigation)
            listOf(
                HomeFragment(),
                ShowsFragment(),
                MyLibraryFragment(),
                MoreActionsFragment()
            )
        } else {
            navigation.inflateMenu(R.menu.free_navigation)
            listOf(HomeFragment(), ShowsFragment(), MoreActionsFragment())
        }
        activeFragment = fragmentsList[0]


        // A null tint list makes the bar draw the icon drawables in their own colors.
        navigation.itemIconTintList = null
        initAllFragments()
        PlayerManager.singleStreamingManager = AudioStreamingManager.getInstance(this)

        initViews()
        checkAppInfo()
        bindViewModels()
        configBilling()

        PlayerManager.initImaService(advertisementView)
        initGooglePageAds()
        initAnalyticsTimeOut()
    }

    private fun initAnalyticsTimeOut() {

        // A Firebase Analytics session now survives any inactivity shorter than
        // Constants.FIVE_HOURS_MILLIS.
        FirebaseAnalytics.getInstance(this).setSessionTimeoutDuration(Constants.FIVE_HOURS_MILLIS)
    }


    /**
     * The home interstitial is requested only after mobile ads initialization completes, and only
     * if the user is not a plus user at that moment.
     */
    private fun initGooglePageAds() {
        GooglePageAdsManager.initMobileAds(this) {
            if (!PlusUserUtils.isPlusUser()) {
                GooglePageAdsManager.loadInterstitialAd(this,AdPlace.HomeInterstitialAdUnit)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles request code 10 only when the result is RESULT_OK. A missing extra or the
        // default -1 opens nothing.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            val showId = data?.getIntExtra("SHOW_ID_KEY", -1)
            if (showId != null && showId != -1) {
                // open the show details screen here
                openShowDetails(showId, false)
            }
        }
    }

    /**
     * Successful setup only logs. On disconnection the listener calls startConnection again with
     * itself, so it reconnects every time the service drops.
     */
    private val billingConnectionListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The BillingClient is ready.
                LogUtils.log("Billing_Podu", " NavigationActivity onBillingSetupFinished called: The BillingClient is ready.")
            }
        }

        override fun onBillingServiceDisconnected() {
            // Reconnect to Google Play.
            LogUtils.log("Billing_Podu", "onBillingServiceDisconnected called")
            billingClient.startConnection(this)
        }
    }


    private fun configBilling() {
        // Looks only at the first purchase, and only when the result is OK and that purchase is
        // PURCHASED. Every other result is logged and otherwise ignored.
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                LogUtils.log("Billing_Podu", "NavigationActivity PurchasesUpdatedListener called with billingResult " + billingResult + " AND purchases " + purchases)


                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                    LogUtils.log("Billing_Podu", "NavigationActivity PurchasesUpdatedListener called with with status success " + purchases + "}")

                    if (purchases.isNotEmpty() && purchases[0].purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchaseAcknowledgement(purchases[0])
                    }
                }
            }

        // Establish a connection to Google Play.
        billingClient =
            BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases()
                .build()
        // Purchases reported after this point, including ones the plus flow starts, go to
        // purchasesUpdatedListener.
        billingClient.startConnection(billingConnectionListener)


    }


    /**
     * Skips purchases that are already acknowledged. For a new one it sends the acknowledgement,
     * and in the callback, whatever billingResult reports, it records the first SKU with its token
     * through plusViewModel and then requests the plus status.
     */
    private fun handlePurchaseAcknowledgement(purchase: Purchase) {
        if (!purchase.isAcknowledged) {


            LogUtils.log("Billing_Podu", "handlePurchaseAcknowledgement called with with success purchase}")
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->

                val pro_id = purchase.skus.first()
                val purchaseToken = purchase.purchaseToken

                // record the purchase on the server, then refresh the user's plus status
                plusViewModel.saveGooglePurchaseToServer(
                    PurchaseRecordRequest(
                        pro_id,
                        purchaseToken
                    )
                )
                // Plus status is requested here and again in bindViewModels, when
                // recordPurchaseLiveData reports success.
                plusViewModel.getCurrentUserPlusStatus()


            }
        }
    }


    /**
     * The observers are registered first so that the loads started at the end of this method
     * deliver their first results to them.
     */
    private fun bindViewModels() {

        // Any app-wide change to favorites, subscriptions or downloads refreshes the mini player's
        // favorite icon. The subscription and download observers also pass the new state to the
        // details screen, with a null subscription sent as 0.
        PoduApplication.updateFavLiveData.observe(this) {
            changeFavResource(PlayerManager.getCurrentPodcast)
        }
        PoduApplication.updateSubsLiveData.observe(this) {
            changeFavResource(PlayerManager.getCurrentPodcast)
            podcastDetailsScreen.changeSubResource(it ?: 0)
        }
        PoduApplication.downloadedPodcastState.observe(this) {
            changeFavResource(PlayerManager.getCurrentPodcast)
            podcastDetailsScreen.changeDownloadStateResource(it.getRealDownloadState())
        }

        // Reacts only to PLUS_ACTIVE or PLUS_INACTIVE. checkNetworkAndNavigate then removes this
        // observer, so the offline jump runs once per activity.
        PlusUserUtils.userPlusStatus.observe(this) {
            when (it?.userSubscriptionType) {
                UserSubscriptionTypes.PLUS_ACTIVE, UserSubscriptionTypes.PLUS_INACTIVE -> {
                    checkNetworkAndNavigate()
                }
                else -> {}
            }
        }

        downloadViewModel.navigateToSubscribeFlow.observe(this) { willNavigate ->
            if (willNavigate) navigateToSubscriptionFlowOrSignUp()
        }

        // Only the first successful result is used. The first listened podcast is loaded into the
        // player without starting playback, and then the observer is removed. An empty list loads
        // nothing but still removes it.
        continueListeningViewModel.listenedPodcasts.observe(this) { response ->
            when (response.status) {
                Resource.Status.SUCCESS -> {
                    response.data?.getOrNull(0)?.let { playPodcast(it, false) }
                    continueListeningViewModel.listenedPodcasts.removeObservers(this)
                }
                else -> {}
            }
        }

        // Replaces the contents of PlayerManager's queue list with the saved queue once, then
        // stops observing.
        customQueueViewModel.customQueuePodcasts.observe(this) {
            PlayerManager.listOfCurrentQueuePodcastsPlaying.clear()
            PlayerManager.listOfCurrentQueuePodcastsPlaying.addAll(it)
            customQueueViewModel.customQueuePodcasts.removeObservers(this)

        }

        continueListeningViewModel.loadListenedPodcasts()
        customQueueViewModel.getCustomQueuePodcasts()
        // Only logged-in users request plus status or observe recorded purchases.
        if (SharedPref.hasUserLoggedIn()) {
            plusViewModel.getCurrentUserPlusStatus()
            plusViewModel.recordPurchaseLiveData.observe(this) {
                when (it.status) {
                    Resource.Status.SUCCESS -> {
                        /**
                         * Determine the user subscription status
                         */
                        plusViewModel.getCurrentUserPlusStatus()

                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * With no network, selects the library tab. Setting selectedItemId runs the tab listener,
     * which updates activeFragment. If that fragment is MyLibraryFragment, its downloads tab is
     * then opened.
     */
    private fun checkNetworkAndNavigate() {
        PlusUserUtils.userPlusStatus.removeObservers(this)
        if (!NetworkUtil.isNetworkConnected(this)) {
            navigation.selectedItemId = R.id.navigation_library
            if (activeFragment is MyLibraryFragment)
                (activeFragment as MyLibraryFragment).navigateToDownloadsTab()
        }
    }

    /**
     * On API 23 and later, when the app is not yet exempt, opens the system screen asking to
     * ignore battery optimizations for this package. Below API 23 it does nothing.
     */
    private fun requestBatteryOptimizationException() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }
    }


    /**
     * Adds every tab fragment to fragmentHolder with its index as its tag and hides all of them
     * except index 0. Tab switches then only toggle visibility, and each fragment keeps its state.
     * Home is added last and left shown.
     */
    private fun initAllFragments() {
        if (SharedPref.hasUserLoggedIn()) {
            supportFragmentManager.beginTransaction().add(R.id.fragmentHolder, fragmentsList[3], "3")
                .hide(fragmentsList[3]).commit()
            supportFragmentManager.beginTransaction().add(R.id.fragmentHolder, fragmentsList[2], "2")
                .hide(fragmentsList[2]).commit()
        } else {
            supportFragmentManager.beginTransaction().add(R.id.fragmentHolder, fragmentsList[2], "2")
                .hide(fragmentsList[2]).commit()
        }
        supportFragmentManager.beginTransaction().add(R.id.fragmentHolder, fragmentsList[1], "1")
            .hide(fragmentsList[1]).commit()
        supportFragmentManager.beginTransaction().add(R.id.fragmentHolder, fragmentsList[0], "0")
            .commit()


    }

    private fun initViews() {
        // Starts the details screen one display height below its resting place, so
        // openPodcastDetails can slide it up to translation 0.
        podcastDetailsScreen.translationY = getDisplaySize().y.toFloat()
    }

    private fun checkAppInfo() {
        // Each config result updates the ad tag URL and the ad details. When Android app info is
        // present, the force-update view gets it along with finish() as its callback.
        homeViewModel.appConfig.observe(this) { res ->
            PlayerManager.adTagUrl = res?.configs?.adsDetails?.getAdUrl()
            GooglePageAdsManager.adsDetails = res?.configs?.adsDetails
            res?.appInfo?.android?.let {
                forceUpdateView.setViewInfo(it) { finish() }
            }
        }
        homeViewModel.fetchAppConfig()
    }


    /**
     * onStop unsubscribes, so every start subscribes again and restores the player UI. The UI is
     * rebuilt only when a podcast is current. A missing last state is passed as -1, which matches
     * no handled state.
     */
    override fun onStart() {
        super.onStart()
        PlayerManager.singleStreamingManager?.showPlayerNotification = true
        // Notification taps return to this activity through getNotificationPendingIntent.
        PlayerManager.singleStreamingManager?.pendingIntent = this.getNotificationPendingIntent()
        PlayerManager.singleStreamingManager?.subscribesCallBack(this)
        addDragListenerToPlayerView()
        if (PlayerManager.getCurrentPodcast != null) {

            initPlayerView()
            podcastDetailsScreen.refreshViews(downloadViewModel)
            makeAdvertisementUi()
            updatePlaybackState(
                PlayerManager.singleStreamingManager?.mLastPlaybackState ?: -1, false
            )
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        this.log("Navigation new INTENT")

    }

    /**
     * Uses the "openplayer" action with REORDER_TO_FRONT so an existing instance comes forward,
     * and onNewIntent then only logs. FLAG_IMMUTABLE is used on API 23 and later, where it exists,
     * and FLAG_UPDATE_CURRENT below that.
     */
    private fun getNotificationPendingIntent(): PendingIntent {
        val intent = Intent(this, NavigationActivity::class.java)
        intent.action = "openplayer"
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        return PendingIntent.getActivity(this, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Back works in stages: it closes the details screen, then pops a pushed screen, then returns
     * to home from another tab. Only on home does it let the system finish the activity.
     */
    override fun onBackPressed() {
        if (podcastDetailsScreen.visibility == View.VISIBLE) {
            closePodcastDetails()
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            if (activeFragment != fragmentsList[0])
                navigation.selectedItemId = R.id.navigation_home
            else
                super.onBackPressed()
        }
    }


    /**
     * Puts the fragment in place of the container's content. With addToBackStack the transaction
     * is named after the fragment's class, and exceptions from the transaction are caught and
     * printed. Without it, the transaction commits with no back-stack entry.
     */
    private fun replaceFragment(
        fragment: Fragment,
        addToBackStack: Boolean = false,
        withAnimation: Boolean = false
    ) {
        if (podcastDetailsScreen.visibility == View.VISIBLE) closePodcastDetails()
        if (addToBackStack) {
            try {
                val transaction = supportFragmentManager.beginTransaction()
                if (withAnimation) transaction.setCustomAnimations(
                    R.anim.enter_fade_in,
                    R.anim.exit_fade_out
                )
                transaction.replace(R.id.fragmentHolder, fragment)
                transaction.addToBackStack(fragment::class.java.simpleName)
                transaction.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentHolder, fragment)
                .commit()
        }
    }

    /**
     * Slides the details screen to translation 0 at full opacity over 200 ms. The start action
     * makes it visible, since closePodcastDetails leaves it gone. When done, it sets the initial
     * height values and hides the bottom navigation.
     */
    private fun openPodcastDetails() {


        podcastDetailsScreen.animate().translationY(0F).alpha(1.0f).setDuration(200)
            .withStartAction { podcastDetailsScreen.visible() }
            .withEndAction {
                podcastDetailsScreen.setInitialHeightValues()
                animateNavigationView(false)
            }
            .start()

    }

    private fun closePodcastDetails() {


        // Over 200 ms, slides the details screen one display height down and fades it out, while
        // the mini player returns to translation 0. The screen is set gone only at the end, so
        // visibility checks still see VISIBLE during the animation.
        podcastDetailsScreen.animate()
            .translationY(getDisplaySize().y.toFloat())
            .alpha(0.0f)
            .setDuration(200)
            .withStartAction { animateThePodcastPlayerDown() }
            .withEndAction {
                podcastDetailsScreen.gone()
                animateNavigationView(true)
            }
            .start()

    }

    private fun animateNavigationView(willBeVisible: Boolean) {

        // Hiding moves the bar down by its own height and fades it out; showing moves it back to 0
        // at full opacity.
        navigation.animate()
            .translationY(if (willBeVisible) 0F else navigation.height.toFloat())
            .alpha(if (willBeVisible) 1.0f else 0.0f)
            .setDuration(200)
            .start()
    }

    private fun animateThePodcastPlayerDown() {
        // Resets the mini player after drags, whose animate().y moves changed its translation, and
        // makes groupPlayer visible.
        podcastPlayerContainer.animate()
            .translationY(0F)
            .alpha(1.0f)
            .setDuration(200)
            .withStartAction { groupPlayer.visible() }.start()
    }

    /**
     * Every event goes to the matching detector, and both listeners always consume it. On
     * ACTION_UP after a drag the view snaps by position. With a 2000 px display and a 150 px bar,
     * the limit is (2000 − 150 − 100) = 1750 px. The mini player opens the details when its |y| is
     * at most 1750 / 1.5 ≈ 1166.7. The details screen stays open only below 1750 / 4 = 437.5.
     */
    private fun addDragListenerToPlayerView() {
        podcastPlayerContainer.setOnTouchListener { _, event ->
            this@NavigationActivity.log(event.action.toString())
            when {
                event.action == MotionEvent.ACTION_UP || !podcastPlayerGestureDetector.onTouchEvent(
                    event
                ) -> {
                    return@setOnTouchListener if (event.action == MotionEvent.ACTION_UP) {
                        if (isPlayerDragged) {
                            isPlayerDragged = false
                            if (abs(podcastPlayerContainer.y) <= (getDisplaySize().y.toFloat() - navigation.height - 100) / 1.5) {
                                openPodcastDetails()
                            } else {
                                closePodcastDetails()
                            }
                            podcastPlayerGestureDetector.onTouchEvent(event)
                        } else {
                            podcastPlayerGestureDetector.onTouchEvent(event)
                        }

                    } else {
                        podcastPlayerGestureDetector.onTouchEvent(event)

                    }
                }

            }
            return@setOnTouchListener true
        }
        podcastDetailsScreen.setOnTouchListener { _, event ->
            when {
                event.action == MotionEvent.ACTION_UP || !podcastDetailsGestureDetector.onTouchEvent(
                    event
                ) -> {
                    return@setOnTouchListener if (event.action == MotionEvent.ACTION_UP) {
                        if (isPlayerDragged) {
                            isPlayerDragged = false
                            if (abs(podcastDetailsScreen.y) < (getDisplaySize().y.toFloat() - navigation.height - 100) / 4) {
                                openPodcastDetails()
                            } else {
                                closePodcastDetails()
                            }
                            podcastDetailsGestureDetector.onTouchEvent(event)
                        } else {
                            podcastDetailsGestureDetector.onTouchEvent(event)
                        }

                    } else {
                        podcastDetailsGestureDetector.onTouchEvent(event)

                    }
                }

            }
            return@setOnTouchListener true
        }
    }


    /**
     * Opens ChooseLoginTypeActivity with PARAM set to SIGNUP; false does nothing.
     */
    private fun navigateToSignUp(willNavigate: Boolean) {
        if (willNavigate) {
            val intent = Intent(this, ChooseLoginTypeActivity::class.java)
            intent.putExtra("PARAM", "SIGNUP")
            startActivity(intent)
        }
    }


    /**
     * Binds the mini player to PlayerManager's current podcast. It runs on start, on each
     * playPodcast and on playCurrent, so the click listeners are set again each time.
     */
    private fun initPlayerView() {
        groupPlayer.visible()
        podcastToggleBtn.setOnClickListener {
            // Taps are ignored while an ad plays. When paused, playback restarts through
            // playPodcast, which rebuilds the media list.
            if (!PlayerManager.isAdverPlaying) {
                if (PlayerManager.singleStreamingManager?.isPlaying == true) {
                    PlayerManager.singleStreamingManager?.onPause()
                } else {
                    PlayerManager.getCurrentPodcast?.let {
                        playPodcast(it)
                    }
                }
            }
        }
        changeFavResource(PlayerManager.getCurrentPodcast)

        playerFavBtn.setOnClickListener {
            // Guests are sent to sign-up instead. With no current podcast, id 0 is toggled.
            if (SharedPref.hasUserLoggedIn()) {
                favViewModel.toggleFavoritePodcast(
                    PlayerManager.getCurrentPodcast?.id ?: 0
                )
                changeFavResource(PlayerManager.getCurrentPodcast)
            } else navigateToSignUp(true)
        }
        PlayerManager.getCurrentPodcast?.let { podcast ->
            playerPodcastTitle.text = podcast.title
            playerShowTitle.text = podcast.show?.title ?: ""
            playerPodcastImage.loadImageFromUrl(
                if (podcast.profilePicExtension.isNullOrEmpty()) {
                    podcast.show?.profileImgUrl
                } else {
                    podcast.profileImgUrl
                }
            )
            playerProgressBar.progressDrawable =
                ContextCompat.getDrawable(this, R.drawable.podcast_progress_bg)
            // The max is the duration in seconds times Constants.MILLISECONDS. The progress is the
            // manager's last seek position, or the stored listened time when that position is 0 or
            // there is no manager.
            playerProgressBar.max = podcast.audioDuration.timeToSeconds() * Constants.MILLISECONDS
            playerProgressBar.progress = PlayerManager.singleStreamingManager?.let {
                val lastSeekPosition = it.lastSeekPosition()
                if (lastSeekPosition != 0) lastSeekPosition
                else podcast.durationListenedInMillis.toInt()
            } ?: podcast.durationListenedInMillis.toInt()
        }
        podcastPlayerContainer.setOnClickListener { openPodcastDetails() }


    }

    /**
     * Re-enables the button, which makeAdvertisementUi disables during ads. It shows fav2 when
     * PoduApplication reports the podcast as a favorite and fav1 otherwise, including for a null
     * podcast id.
     */
    private fun changeFavResource(podcast: Podcast?) {
        playerFavBtn.isEnabled = true
        if (PoduApplication.checkFavStatus(podcast?.id)) {
            playerFavBtn.setImageResource(R.drawable.fav2)
        } else {
            playerFavBtn.setImageResource(R.drawable.fav1)
        }
    }

    /**
     * Passes the show id and the free-only flag as SHOW_ID and FREE_ONLY arguments, and pushes the
     * screen onto the back stack.
     */
    private fun openShowDetailsFragment(showId: Int, freeEpisode: Boolean = false) {
        val showDetailsFragment = ShowDetailsFragment()
        val bundle = Bundle()
        bundle.putInt("SHOW_ID", showId)
        bundle.putBoolean("FREE_ONLY", freeEpisode)
        showDetailsFragment.arguments = bundle
        changeFragment(showDetailsFragment, true)
    }

    /**
     * A ShowsFragment request selects the existing shows tab instead of adding a new instance. Any
     * other fragment replaces the container's content.
     */
    override fun changeFragment(
        fragment: Fragment,
        addToBackStack: Boolean,
        withAnimation: Boolean
    ) {
        if (podcastDetailsScreen.visibility == View.VISIBLE) closePodcastDetails()
        if (fragment is ShowsFragment) {
            navigation.selectedItemId = R.id.navigation_shows
        } else {
            replaceFragment(fragment, addToBackStack, withAnimation)
        }
    }

    override fun openSearchScreen(keyword: String) {
        val searchFragment = SearchFragment()
        val bundle = Bundle()
        bundle.putString("HAS_KEY_WORD", keyword)
        searchFragment.arguments = bundle
        changeFragment(searchFragment, true)
    }

    /**
     * Finds the podcast in PlayerManager's list by id, resets the seek position and hands the
     * whole list to the manager. For example, ids [7, 9, 12] and podcast 9 give index 1, and
     * mediaData[1] plays when playByDefault is set. If the podcast is missing the index is -1:
     * nothing plays and latestMediaData is unchanged, but the views are still rebuilt.
     */
    override fun playPodcast(podcast: Podcast, playByDefault: Boolean, isFreeEpisode: Boolean) {
        // Re-enables the navigation, which makeAdvertisementUi disables while an ad plays.
        navigation.isEnabled = true
        PlayerManager.playingPodcast = podcast
        PlayerManager.indexOfPlayingPodcast =
            PlayerManager.listOfCurrentPodcastsPlaying.indexOfFirst { it.id == podcast.id }

        PlayerManager.latestMediaSeekPosition = 0L

        val mediaData =
            PlayerManager.listOfCurrentPodcastsPlaying.map { it.toMediaMetaData() }
        PlayerManager.singleStreamingManager?.setMediaList(mediaData)
        PlayerManager.singleStreamingManager?.setPlayMultiple(true)
        try {
            if (PlayerManager.indexOfPlayingPodcast != -1) {
                if (playByDefault) {
                    PlayerManager.singleStreamingManager
                        ?.onPlay(mediaData[PlayerManager.indexOfPlayingPodcast])
                }
                PlayerManager.latestMediaData = mediaData[PlayerManager.indexOfPlayingPodcast]
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
        initPlayerView()
        podcastDetailsScreen.initView(PlayerManager.getCurrentPodcast, downloadViewModel, isFreeEpisode)
        makeAdvertisementUi()
    }

    override fun openShowDetails(show: Show) {
        openShowDetailsFragment(show.id)
    }

    /**
     * Acts only while an ad plays. It fills the ad view, showing the close button at once only
     * when the ad may be skipped. It opens the details, disables navigation and the favorite
     * button, and shows the ad's title, the launcher icon and its duration. A 30-second ad sets
     * the max to 30 × Constants.MILLISECONDS.
     */
    private fun makeAdvertisementUi() {
        if (PlayerManager.isAdverPlaying) {
            PlayerManager.getCurrentCustomAudioAd?.let {
                advertisementView.initView(it)
                if (PlayerManager.isCurrentAdShouldBeSkipped) advertisementView.showCloseButton()
            }

            openPodcastDetails()
            navigation.isEnabled = false
            podcastToggleBtn.setImageResource(R.drawable.pause1)
            playerProgressBar.progressDrawable = ContextCompat.getDrawable(this,R.drawable.advertisement_progress_bg)
            playerFavBtn.isEnabled = false
            PlayerManager.getCurrentCustomAudioAd?.let {
                playerPodcastTitle.text = it.title
                playerShowTitle.text = ""
                playerPodcastImage.setImageResource(R.mipmap.ic_launcher_pudo)

                playerProgressBar.max = (it.duration * Constants.MILLISECONDS).toInt()
                playerProgressBar.progress = 0
            }
            playerProgressBuffer.gone()

            // The details screen shows the ad from the manager's last seek position, or from 0
            // without a manager.
            podcastDetailsScreen.playAdvertisement(PlayerManager.singleStreamingManager?.lastSeekPosition() ?: 0)
        }
    }

    override fun closeDetailsView() {
        closePodcastDetails()
    }

    override fun playNext() {
        // Shows the ad UI afterwards in case an ad now plays.
        PlayerManager.singleStreamingManager?.onSkipToNext()
        makeAdvertisementUi()

    }

    override fun playPrev() {
        PlayerManager.singleStreamingManager?.onSkipToPrevious()
        // Clears both progress bars after skipping back.
        updateProgressViews(0)
    }

    override fun updatePlaybackSpeed(speed: Float) {
        PlayerManager.singleStreamingManager?.updatePlaybackSpeed(speed)
    }

    override fun playPodcastFromQueue(podcast: Podcast) {
        playPodcast(podcast)
    }

    override fun prevSecondsPodcast() {
        // PlayerManager seeks back or forward and returns the new position, which both bars then
        // show.
        updateProgressViews(PlayerManager.playPrevSecondsPodcast().toInt())
    }

    override fun nextSecondsPodcast() {
        updateProgressViews(PlayerManager.playNextSecondsPodcast().toInt())
    }

    /**
     * Always passes the value to the details screen and sets the mini player's progress. For
     * normal playback with a non-zero value, the bar's max is first synced to the manager's track
     * duration, or 0 when unknown. Ads and 0 keep the earlier max, such as an ad's duration.
     */
    private fun updateProgressViews(progressValue: Int) {

        podcastDetailsScreen.updateProgressValue(progressValue)
        if (PlayerManager.isAdverPlaying || progressValue == 0) {
            // don't do anything for ads, just make the progress as we receive from PodcastDetailsView And as We Dragged
        } else {
            if (playerProgressBar.max != PlayerManager.singleStreamingManager?.getTrackDuration()?.toInt() ?: 0) {
                playerProgressBar.max =
                    PlayerManager.singleStreamingManager?.getTrackDuration()?.toInt() ?: 0

            }
        }

        playerProgressBar.progress = progressValue

    }

    override fun toggleCurrent() {
        // Requires the streaming manager to be set. An ad can't be paused, but resuming plays the
        // current podcast and then shows the ad UI if an ad starts.
        if (PlayerManager.singleStreamingManager!!.isPlaying == true) {
            if (!PlayerManager.isAdverPlaying) PlayerManager.singleStreamingManager?.onPause()
        } else {
            PlayerManager.singleStreamingManager?.onPlay(
                PlayerManager.getCurrentPodcast?.toMediaMetaData()
            )
            makeAdvertisementUi()
        }
    }

    override fun seekToPosition(newPosition: Int) {
        // Stores the position in PlayerManager before asking the manager to seek, then updates
        // both bars.
        PlayerManager.latestMediaSeekPosition = newPosition.toLong()
        PlayerManager.singleStreamingManager?.onSeekTo(newPosition.toLong())
        updateProgressViews(newPosition)
    }

    override fun favoriteAPodcast(podcastId: Int) {
        favViewModel.toggleFavoritePodcast(podcastId)
    }

    override fun subscribeToShow(showId: Int?) {
        // A null show id is passed through to the view model unchanged.
        subsViewModel.toggleSubscribedShows(showId)
    }

    override fun openShowDetails(showId: Int, isFreeEpisode: Boolean) {
        openShowDetailsFragment(showId, isFreeEpisode)
    }

    override fun sharePodcast(show: Show?, podcast: Podcast) {
        val prefix = "https://podcasts.example/"
        val removeSymbolsPattern = Regex("[^A-Za-z0-9\u0621-\u064a -]")
        val slug = "${prefix}podcast/${show?.id}/${
            removeSymbolsPattern.replace(
                show?.title?.lowercase()?.replace(" ", "-") ?: "",
                ""
            )
        }/episode/${podcast.id}/${removeSymbolsPattern.replace(
            podcast.title.lowercase().replace(" ", "-"),
            ""
        )}"
        // The raw string keeps its line break and the second line's leading spaces in the shared
        // text.
        val shareBody = """Listen to "${podcast.title}" on podU
         $slug"""
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(
            Intent.createChooser(
                sharingIntent,
                getString(R.string.share_chooser)
            )
        )
    }


    /**
     * Session callback for a track change. Outside ads it clears the progress and rebuilds the
     * player for PlayerManager's current podcast, which must not be null here.
     */
    override fun playNext(indexP: Int, currentAudio: MediaMetaData?) {
        if (!PlayerManager.isAdverPlaying) {
            updateProgressViews(0)
            playPodcast(PlayerManager.getCurrentPodcast!!)
        }
    }

    override fun updateProgressViewsEvenIfPaused(progress: Int) {
        updateProgressViews(progress)
    }

    override fun currentSeekBarPosition(progress: Int) {
        updateProgressViews(progress)
    }

    /**
     * When an ad ends, its views are cleared and the normal controls come back. When an episode
     * ends, the progress resets and the manager skips to the next track.
     */
    override fun playSongComplete() {
        if (PlayerManager.isAdverPlaying) {
            cleanAdvertisementViews()
        } else {
            updateProgressViews(0)
            PlayerManager.singleStreamingManager?.onSkipToNext()
        }
    }

    /**
     * Undoes the restrictions set by makeAdvertisementUi: it refreshes the details screen, shows
     * the ad close button and re-enables the navigation and the favorite button.
     */
    fun cleanAdvertisementViews() {
        podcastDetailsScreen.refreshViews(downloadViewModel)
        advertisementView.showCloseButton()
        navigation.isEnabled = true
        playerFavBtn.isEnabled = true
    }

    /**
     * Maps a PlaybackStateCompat state to the toggle icons and the buffer spinner on both views.
     * During an ad, playing re-applies the ad UI and paused restores the normal controls. Unlisted
     * states, such as the -1 passed from onStart, change nothing.
     */
    override fun updatePlaybackState(state: Int, withAutoSeek: Boolean) {
        this@NavigationActivity.log("updatePlaybackState next is called")
        if (PlayerManager.isAdverPlaying) {
            when (state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    podcastDetailsScreen.playAdvertisement()
                    makeAdvertisementUi()
                    playerProgressBuffer.gone()
                }

                PlaybackStateCompat.STATE_PAUSED ->
                    cleanAdvertisementViews()

                PlaybackStateCompat.STATE_BUFFERING -> {
                    podcastDetailsScreen.updateToggleBtnRes(R.drawable.ic_player_buffer)
                    podcastToggleBtn.setImageResource(R.drawable.ic_player_buffer)
                    playerProgressBuffer.visible()
                }
            }

        } else {
            when (state) {
                PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                    podcastDetailsScreen.updateToggleBtnRes(R.drawable.play)
                    podcastToggleBtn.setImageResource(R.drawable.play1)
                    playerProgressBuffer.gone()
                }
                PlaybackStateCompat.STATE_PLAYING -> {
                    podcastDetailsScreen.updateToggleBtnRes(R.drawable.pause)
                    podcastToggleBtn.setImageResource(R.drawable.pause1)
                    playerProgressBuffer.gone()
                }
                PlaybackStateCompat.STATE_BUFFERING -> {
                    podcastDetailsScreen.updateToggleBtnRes(R.drawable.ic_player_buffer)
                    podcastToggleBtn.setImageResource(R.drawable.ic_player_buffer)
                    playerProgressBuffer.visible()
                }
            }
        }
    }

    /**
     * Only rebinds the mini player to the current track; it does not start playback.
     */
    override fun playCurrent(indexP: Int, currentAudio: MediaMetaData?) {
        this@NavigationActivity.log("playCurrent next is called index: $indexP")
        initPlayerView()
    }

    /**
     * Mirrors playNext: outside ads it resets the progress and replays PlayerManager's current
     * podcast, which must not be null.
     */
    override fun playPrevious(indexP: Int, currentAudio: MediaMetaData?) {
        if (!PlayerManager.isAdverPlaying) {
            updateProgressViews(0)
            playPodcast(PlayerManager.getCurrentPodcast!!)
            this@NavigationActivity.log("playPrevious prev is called index: $indexP")
        }
    }


    override fun onStop() {
        super.onStop()
        // No session callbacks reach the views while the activity is not visible; onStart
        // subscribes again.
        PlayerManager.singleStreamingManager?.unSubscribeCallBack(this)


    }


    override fun onDestroy() {
        super.onDestroy()
        // Repeats the unsubscribe already done in onStop.
        PlayerManager.singleStreamingManager?.unSubscribeCallBack(this)

    }
}
