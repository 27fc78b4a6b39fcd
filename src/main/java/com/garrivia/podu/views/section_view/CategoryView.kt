/*
 * Draws one category section with its localized title and a horizontal row of its shows. initView
 * fills both parts and makes the title header open the category details screen. It does this
 * through the hosting Context, which must implement NavigationDelegate or the cast throws. The
 * shows adapter is kept in a field so that later subscription changes can be pushed to the row by
 * podcast id.
 */
package com.garrivia.podu.views.section_view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.R
import com.garrivia.podu.data.models.Category
import com.garrivia.podu.feature.home.PodcastItemStartDecoration
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.shows.categories.ShowsRecyclerAdapter
import com.garrivia.podu.feature.shows.category_details.CategoryDetailsFragment
import com.garrivia.podu.views.ShowView

class CategoryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private var showsAdapter: ShowsRecyclerAdapter? = null

    init {
        inflate(context, R.layout.view_category, this)
    }

    fun initView(category: Category, showActionsDelegate: ShowView.ShowActionsDelegate) {
        findViewById<TextView>(R.id.sectionTitle).text = category.getCorrectLangTitle()
        findViewById<ConstraintLayout>(R.id.sectionTitleContainer).setOnClickListener {
            (context as NavigationDelegate)
                    .changeFragment(
                            CategoryDetailsFragment.newInstance(category.getCorrectLangTitle(), ArrayList(category.shows)),
                            true,
                            true
                    )
        }
        findViewById<RecyclerView>(R.id.showsRecycler).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // toMutableList makes a copy, so changes the adapter makes do not alter
            // category.shows.
            showsAdapter = ShowsRecyclerAdapter(category.shows.toMutableList(), showActionsDelegate)
            adapter = showsAdapter

            // initView can run more than once on the same view. Checking the count adds the start
            // decoration only once, so the spacing does not stack on every call.
            if (itemDecorationCount == 0) {
                addItemDecoration(PodcastItemStartDecoration())
            }
        }
    }

    /**
     * Does nothing if initView has not yet created the adapter.
     */
    fun updateShowsListWithId(podcastId: Int) {
        showsAdapter?.softTogglePodcastSubStatus(podcastId)
    }

}
