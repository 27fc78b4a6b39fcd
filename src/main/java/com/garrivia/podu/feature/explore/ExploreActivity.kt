/*
 * Shows a swipeable pager of Show objects passed in an intent extra, opening at the show whose id
 * matches SELECTED_SHOW_ID_KEY. Each selected page records its show as explored through
 * PoduApplication. The adapter receives this activity, which implements ExploreActionsDelegate for
 * listening, subscribing and moving to the next page. Listening returns the show id as the
 * activity result and closes. Subscribing goes through SubscriptionsViewModel, whose
 * navigateToSignUp value decides whether the login screen opens before the activity finishes.
 */
package com.garrivia.podu.feature.explore

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.widget.ViewPager2
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsViewModel
import com.garrivia.podu.utils.DialogUtils

class ExploreActivity : BaseLangSupportedActivity(), ExploreActionsDelegate {
    /**
     * Null when the intent lacks the extra; position lookups and navigateToNext then do nothing.
     */
    private var exploreShowsList: List<Show>? = null
    private val subsViewModel by lazy { ViewModelProviders.of(this).get(SubscriptionsViewModel::class.java) }
    private var exploreAdapter: ExploreDetailsViewPagerAdapter? = null

    companion object {
        const val LIST_OF_EXPLORE_SHOW_KEY = "LIST_OF_EXPLORE_SHOW_KEY"
        const val SELECTED_SHOW_ID_KEY = "SELECTED_SHOW_ID_KEY"
        const val SHOW_ID_KEY = "SHOW_ID_KEY"
        const val ACTIVITY_REQUEST_CODE = 10
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)
        initViews()
        bindViewModels()
    }

    private fun initViews() {
        exploreShowsList =
            intent.getParcelableArrayListExtra<Show>(LIST_OF_EXPLORE_SHOW_KEY)
        val explorePager = findViewById<ViewPager2>(R.id.explorePager)
        // An empty list keeps the adapter valid when the extra is missing.
        exploreAdapter = ExploreDetailsViewPagerAdapter(this, exploreShowsList?: arrayListOf())
        explorePager.adapter = exploreAdapter
        explorePager.setPageTransformer(ZoomOutPageTransformer())
        explorePager.registerOnPageChangeCallback(onPageChangeCallback)
        // The id defaults to -1 when the extra is absent, and the lookup result is used whenever
        // it is non-null.
        findCurrentItemPosition(intent.getIntExtra(SELECTED_SHOW_ID_KEY, -1))?.let {
            findViewById<ViewPager2>(R.id.explorePager).setCurrentItem(it, false)
        }
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { finish() }
    }

    private fun bindViewModels() {
        subsViewModel.navigateToSignUp.observe(this, {
            navigateToSignUp(it)
        })
    }

    private fun updateSeenState(displayedShow: Show?) {
        // Passes explorePodcastInfo's id, which is null when that info is missing.
        displayedShow?.let { show ->
            PoduApplication.addExploredShow(show.explorePodcastInfo?.id)
        }
    }

    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            updateSeenState(exploreShowsList?.getOrNull(position))
        }
    }

    /**
     * Returns null only when the list is null; otherwise indexOfFirst gives the first matching
     * index, or -1 when no show id matches.
     */
    private fun findCurrentItemPosition(selectedShowId: Int): Int? {
        exploreShowsList?.let {
            return it.indexOfFirst { show ->
                show.id == selectedShowId
            }
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback registered in initViews so the pager no longer calls into this
        // destroyed activity.
        findViewById<ViewPager2>(R.id.explorePager).unregisterOnPageChangeCallback(onPageChangeCallback)

    }

    /**
     * The caller reads the chosen show's id from the result under SHOW_ID_KEY.
     */
    override fun listenToShow(show: Show) {
        DialogUtils.showErrorDialog(this, show.title)
        val result = Intent()
        result.putExtra(SHOW_ID_KEY, show.id)
        setResult(RESULT_OK, result)
        finish()

    }

    override fun subscribeToShow(show: Show) {
        subsViewModel.toggleSubscribedShows(show.id)
    }

    override fun navigateToNext() {
        // The move is bounds-checked against lastIndex; with 3 shows and page 2 current, nextItem
        // is 3, above lastIndex 2, so the pager stays put.
        val nextItem = findViewById<ViewPager2>(R.id.explorePager).currentItem + 1
        exploreShowsList?.let {
            if (it.lastIndex >= nextItem)
                findViewById<ViewPager2>(R.id.explorePager).setCurrentItem(nextItem)
        }
    }

    /**
     * Always finishes; the login screen, with PARAM set to SIGNUP, opens only when signUp is true.
     */
    private fun navigateToSignUp(signUp: Boolean) {
        if (signUp) {
            val intent = Intent(this, ChooseLoginTypeActivity::class.java)
            intent.putExtra("PARAM", "SIGNUP")
            startActivity(intent)
        }
        finish()
    }
}
