/*
 * Shows one category's title and its shows in a vertical list, with both values taken from the
 * arguments that newInstance sets. The host activity must implement NavigationDelegate, which
 * onAttach checks and which is later used to open a show's details. Row actions go to a
 * SubscriptionsViewModel scoped to this fragment. This fragment observes that view model's events
 * to navigate or start sign-up, and app-wide subscription changes redraw the matching row.
 */
package com.garrivia.podu.feature.shows.category_details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Show
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsViewModel
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import com.garrivia.podu.utils.PlusUserUtils

class CategoryDetailsFragment : Fragment() {
    /**
     * Stays null when no arguments were set, and initViews then falls back to an empty list.
     */
    private var shows: ArrayList<Show>? = null
    private var categoryTitle: String? = null
    private lateinit var navigationDelegate: NavigationDelegate
    private var categoryDetailsShowsRecyclerAdapter : CategoryDetailsShowsRecyclerAdapter? = null




    /**
     * Created on first use, which happens in initViews; ViewModelProviders.of(this) scopes it to
     * this fragment rather than to the activity.
     */
    private val subsViewModel : SubscriptionsViewModel by lazy {
        ViewModelProviders.of(this).get(SubscriptionsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            shows = it.getParcelableArrayList(ARG_SHOWS)
            categoryTitle = it.getString(ARG_CATEGORY_TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_category_details, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        navigationDelegate = try {
            context as NavigationDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs first so the adapter exists before the subscription observer below can
        // deliver a value.
        initViews()
        bindViewModels()
    }

    private fun bindViewModels() {
        // Observing with viewLifecycleOwner drops these observers when the view is destroyed, so a
        // recreated view does not register them twice.
        subsViewModel.openShowDetails.observe(viewLifecycleOwner) { show ->
            val showDetailsFragment = ShowDetailsFragment().apply {
                arguments = Bundle().apply {
                    // ShowDetailsFragment is given only the show's id, under the SHOW_ID key.
                    putInt("SHOW_ID", show.id)
                }
            }
            navigationDelegate.changeFragment(showDetailsFragment, true)
        }
        subsViewModel.navigateToSignUp.observe(viewLifecycleOwner) {
            // A false value does nothing; only true starts the sign-up screen.
            if(it) {
                val intent = Intent(requireContext(), ChooseLoginTypeActivity::class.java)
                intent.putExtra("PARAM", "SIGNUP")
                startActivity(intent)
            }
        }
        PoduApplication.updateSubsLiveData.observe(viewLifecycleOwner) {
            // A null id is ignored. Otherwise only the row for that id is redrawn, and ids for
            // shows outside this category change nothing.
            categoryDetailsShowsRecyclerAdapter?.softTogglePodcastSubStatus(it ?: return@observe)
        }
    }



    private fun initViews() {
        val tvCategoryTitle = requireView().findViewById<TextView>(R.id.tvCategoryTitle)
        tvCategoryTitle.text = categoryTitle ?: ""

        val rvShows = requireView().findViewById<RecyclerView>(R.id.rvShows)
        rvShows.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The plus status is read once here, so whether the ad row appears stays fixed until the
        // view is built again.
        categoryDetailsShowsRecyclerAdapter = CategoryDetailsShowsRecyclerAdapter(shows ?: arrayListOf(), subsViewModel, PlusUserUtils.isPlusUser())
        rvShows.adapter = categoryDetailsShowsRecyclerAdapter
        rvShows.isNestedScrollingEnabled = false

        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            // The back icon pops the back stack; if fragmentManager is null, nothing happens.
            fragmentManager?.popBackStack()
        }
    }



    companion object {
        private const val ARG_SHOWS = "param1"
        private const val ARG_CATEGORY_TITLE = "param2"

        @JvmStatic
        fun newInstance(categoryTitle: String, showsList: ArrayList<Show>) =
            CategoryDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_SHOWS, showsList)
                    putString(ARG_CATEGORY_TITLE, categoryTitle)
                }
            }
    }
}
