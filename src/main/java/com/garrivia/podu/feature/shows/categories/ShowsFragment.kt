/*
 * Hosts the list of show categories with pull-to-refresh. It uses ShowsViewModel for loading and
 * errors, and SubscriptionsViewModel for per-show actions such as opening details or asking the
 * user to sign up. The view is inflated once and kept in mainView. The first onViewCreated builds
 * the adapter, registers every observer and starts the first load, and later view creations reuse
 * that setup. Loading state toggles the progress bar, results fill the adapter, and ids posted to
 * PoduApplication.updateSubsLiveData refresh only the matching rows.
 */
package com.garrivia.podu.feature.shows.categories

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.my_library.subsciption.SubscriptionsViewModel
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.show_details.ShowDetailsFragment
import com.garrivia.podu.feature.shows.ShowsViewModel
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible

class ShowsFragment : Fragment() {

    private val subsViewModel: SubscriptionsViewModel by lazy {
        ViewModelProviders.of(this).get(SubscriptionsViewModel::class.java)
    }
    private val showsViewModel: ShowsViewModel by lazy {
        ViewModelProviders.of(this).get(ShowsViewModel::class.java)
    }
    private lateinit var navigationDelegate: NavigationDelegate
    private var categoriesRecyclerAdapter: CategoriesRecyclerAdapter? = null
    private var mainView: View? = null
    /**
     * Guards the one-time setup in onViewCreated and is never reset, so initViews, the observers
     * and the first load run once per fragment instance.
     */
    private var isCreatedBefore = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning the same View on later calls keeps the adapter, listeners and list state set
        // up by the first pass.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragments_all_shows, container, false)
        }
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isCreatedBefore) {
            isCreatedBefore = true
            initViews()
            bindViewModel()
            showsViewModel.getAllShows()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement NavigationDelegate; otherwise attaching fails with a
        // ClassCastException naming the context.
        navigationDelegate = try {
            context as NavigationDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    private fun bindViewModel() {
        // Observers use the fragment itself as lifecycle owner, and bindViewModel runs once, so
        // each observer is registered only once.
        subsViewModel.error.observe(this, Observer {
            if (it != null) {
                DialogUtils.showErrorDialog(requireContext(), it)
            }
        })

        subsViewModel.subError.observe(this, Observer {

        })

        // Hiding the list while loading does not show it again afterwards. Only a categories
        // result makes it visible, and an error leaves it hidden behind the no-items group.
        showsViewModel.inProgress.observe(this, Observer {
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progressView).visible()
                requireView().findViewById<RecyclerView>(R.id.categoriesList).gone()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressView).gone()
                requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
            }
        })

        subsViewModel.openShowDetails.observe(this, Observer {
            val fragment = ShowDetailsFragment()
            val bundle = Bundle()
            // The show id is passed to ShowDetailsFragment under the SHOW_ID argument key.
            bundle.putInt("SHOW_ID", it.id)
            fragment.arguments = bundle
            navigationDelegate.changeFragment(fragment, true)
        })

        // The error text itself is not shown here; any error only reveals the no-items group.
        showsViewModel.error.observe(this, Observer {
            requireView().findViewById<Group>(R.id.noItemsGroup).visible()
        })

        showsViewModel.categories.observe(this, Observer {
            requireView().findViewById<Group>(R.id.noItemsGroup).gone()
            requireView().findViewById<RecyclerView>(R.id.categoriesList).visible()
            // addCategories replaces the adapter's list, so a refresh shows only the latest
            // result.
            categoriesRecyclerAdapter?.addCategories(it)
        })

        subsViewModel.navigateToSignUp.observe(this, Observer {
            // Only true starts the login-type screen, opened in sign-up mode through the PARAM
            // extra.
            if (it) {
                val intent = Intent(requireContext(), ChooseLoginTypeActivity::class.java)
                intent.putExtra("PARAM", "SIGNUP")
                startActivity(intent)
            }
        })

        // When a show's subscription changes, only the rows that contain it are refreshed instead
        // of rebinding the whole list. Position -1 comes from a match in the first category and is
        // skipped, and rows not laid out have no holder.
        PoduApplication.updateSubsLiveData.observe(this, Observer {
            if (it == null) return@Observer
            // Each matching category yields two positions, its own and the one before it. So a
            // show in category 2 refreshes rows 1 and 2.
            val positions = categoriesRecyclerAdapter?.getSectionPositionsForShow(it)
            positions?.forEach { pos ->
                if (pos != -1) {
                    // Any failure is only logged, and that position is skipped.
                    try {
                        val holder = requireView().findViewById<RecyclerView>(R.id.categoriesList)?.findViewHolderForAdapterPosition(pos)
                        (holder as CategoriesRecyclerAdapter.CategoryViewHolder?)?.updateSingleShowInList(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.categoriesList).layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts with an empty list, and subsViewModel is the ShowActionsDelegate that
        // every row receives.
        categoriesRecyclerAdapter = CategoriesRecyclerAdapter(showActionsDelegate = subsViewModel)
        requireView().findViewById<RecyclerView>(R.id.categoriesList).adapter = categoriesRecyclerAdapter
        requireView().findViewById<RecyclerView>(R.id.categoriesList).isNestedScrollingEnabled = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        // A pull reloads all shows, and inProgress going true hides the list meanwhile. The
        // spinner is cleared by the inProgress observer once loading ends.
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setOnRefreshListener {
            showsViewModel.getAllShows()
            requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = true
        }
    }

}
