/*
 * Provides a shared library screen frame: a base layout holding a sort button and list/grid
 * toggles, with a subclass page layout placed inside its container. After the view is created, it
 * observes the page config view model's screen prefs and asks that view model to load the prefs
 * for the subclass's config name. Each emitted prefs value restyles the sort button and display
 * toggles, rebinds their click listeners and is passed on to the subclass. Clicks send updated
 * sort and display values back through the view model, and its next emission refreshes the
 * controls. Subclasses supply the config name, page layout, sorting flag and prefs handler.
 */
package com.garrivia.podu.feature.my_library

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.R
import com.garrivia.podu.data.models.states.UserPageConfigPrefs
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible

abstract class BaseLibraryFragment: Fragment() {
    val pageConfigsViewModel: PageConfigsViewModel by lazy {
        ViewModelProviders.of(this).get(PageConfigsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.fragment_base_library,container,false)
        // The container is passed only for layout params; the page view is then added by hand, so
        // it sits inside flContainer instead of replacing the base layout.
        mainView.findViewById<FrameLayout>(R.id.flContainer).addView(inflater.inflate(pageLayout(), mainView.findViewById(R.id.flContainer), false))
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindBaseLibraryViewModels()
    }

    /**
     * Showing makes the group visible and reveals the sort button only when the subclass has
     * sorting; otherwise the button keeps its current visibility. Hiding sets both the group and
     * the sort button to GONE.
     */
    fun controlPagePrefsSection(show: Boolean){
        requireView().findViewById<Group>(R.id.group).visibility = if(show) {
            if(hasSortingOption()) requireView().findViewById<TextView>(R.id.btnSortBy).visible()
            View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.btnSortBy).gone()
            View.GONE
        }
    }

    private fun bindBaseLibraryViewModels() {
        // Each emission updates the shared controls first and then hands the same prefs to the
        // subclass.
        pageConfigsViewModel.screenPrefs.observe(viewLifecycleOwner) { prefs ->
            updateUI(prefs)
            pageConfigPrefs(prefs)
        }

        pageConfigsViewModel.getUserPageConfigs(screenConfigName())
    }

    private fun updateUI(pageConfigPrefs: UserPageConfigPrefs?) {
        // A null value changes nothing, including the click listeners.
        pageConfigPrefs?.let {
            // sort type 0 = ascending, 1 = descending
            when(it.sortByType) {
                0 -> setSortByButtonToggle(true)
                // Any sort type other than 0 gets the descending look, so an unknown value shows
                // as descending.
                1 -> setSortByButtonToggle(false)
                else -> setSortByButtonToggle(false)
            }

            // display type 18 = list, 19 = grid
            when(it.displayType) {
                // Any display type other than 18 or 19 leaves both icons as they were.
                18 -> {
                    requireView().findViewById<ImageView>(R.id.ivList).setImageResource(R.drawable.ic_list_selected)
                    requireView().findViewById<ImageView>(R.id.ivGrid).setImageResource(R.drawable.ic_grid_unselected)
                }
                19 -> {
                    requireView().findViewById<ImageView>(R.id.ivList).setImageResource(R.drawable.ic_list_unselected)
                    requireView().findViewById<ImageView>(R.id.ivGrid).setImageResource(R.drawable.ic_grid_selected)
                }
            }
            // Listeners are set again on every emission, and each new one replaces the previous
            // one on the same view.
            setActions()
        }
    }

    /**
     * When isNormal is true (ascending), the button gets white text and start icon, the normal
     * background and the ascending label. When false, it gets the screen background color, the
     * selected background and the descending label.
     */
    private fun setSortByButtonToggle(isNormal: Boolean) {
        if(isNormal) {
            requireView().findViewById<TextView>(R.id.btnSortBy).setTextColor(ContextCompat.getColor(requireContext(),R.color.white))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The start drawable is tinted only on API 21 or newer, so older devices keep the
                // drawable's own color.
                requireView().findViewById<TextView>(R.id.btnSortBy).compoundDrawablesRelative[0].setTint(ContextCompat.getColor(requireContext(), R.color.white))
            }
            requireView().findViewById<TextView>(R.id.btnSortBy).background = ContextCompat.getDrawable(requireContext(), R.drawable.item_show_details_bg)
            requireView().findViewById<TextView>(R.id.btnSortBy).text =  getString(R.string.str_sort_asc)
        }
        else {
            requireView().findViewById<TextView>(R.id.btnSortBy).setTextColor(ContextCompat.getColor(requireContext(),
                R.color.screen_bg_color
            ))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requireView().findViewById<TextView>(R.id.btnSortBy).compoundDrawablesRelative[0].setTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.screen_bg_color
                    )
                )
            }
            requireView().findViewById<TextView>(R.id.btnSortBy).background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.item_sort_selected_bg
            )
            requireView().findViewById<TextView>(R.id.btnSortBy).text =  getString(R.string.str_sort_desc)
        }
    }

    private fun setActions() {
        requireView().findViewById<ImageView>(R.id.ivList).setOnClickListener {
            // A display change keeps the current sort type, read from the last prefs value, which
            // is null before any prefs arrive.
            pageConfigsViewModel.updateUserPageConfigs(screenConfigName(),pageConfigsViewModel.screenPrefs.value?.sortByType,18)
        }

        requireView().findViewById<ImageView>(R.id.ivGrid).setOnClickListener {
            pageConfigsViewModel.updateUserPageConfigs(screenConfigName(),pageConfigsViewModel.screenPrefs.value?.sortByType,19)
        }

        requireView().findViewById<TextView>(R.id.btnSortBy).setOnClickListener {
            // Toggles the sort: a current type of 1 sends 0, and 0 or no value sends 1. The
            // display type is kept.
            pageConfigsViewModel.updateUserPageConfigs(
                screenConfigName(),
                if (pageConfigsViewModel.screenPrefs.value?.sortByType == 1) 0 else 1,
                pageConfigsViewModel.screenPrefs.value?.displayType
            )
        }
    }

    /**
     * Name passed to the view model to load and save this page's prefs.
     */
    abstract fun screenConfigName(): String
    abstract fun pageConfigPrefs(prefs: UserPageConfigPrefs)
    abstract fun pageLayout(): Int
    abstract fun hasSortingOption(): Boolean
}
