/*
 * Hosts the library tabs: a ViewPager2 of the four library pages linked to a TabLayout with
 * localized titles. The root view is kept in a field and returned again on later onCreateView
 * calls. The pager adapter and tab mediator are rebuilt on each resume. The attaching context must
 * implement NavigationDelegate, and navigateToDownloadsTab lets callers switch to the downloads
 * page after a delay.
 */
package com.garrivia.podu.feature.my_library

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.garrivia.podu.R
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.google.android.material.tabs.TabLayoutMediator

class MyLibraryFragment : Fragment() {
    private var mainView: View? = null
    private var pageAdapter: MyLibraryPagesAdapter? = null
    private var navigationDelegate: NavigationDelegate? = null
    private var isCreatedBefore: Boolean = false
    private var tabsMediator: TabLayoutMediator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        // The inflated view is cached, so a recreated view reuses the same widgets instead of
        // inflating again.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_my_library, container, false)
        }
        return mainView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A context that is not a NavigationDelegate fails here, and the ClassCastException
            // names the context.
            navigationDelegate = context as NavigationDelegate
        } catch (e: Exception) {
            throw ClassCastException(context.toString() + " Must implement NavigationDelegate")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isCreatedBefore) {
            isCreatedBefore = true
        }
    }

    override fun onResume() {
        super.onResume()
        initViews()
    }

    private fun initViews() {
        pageAdapter = MyLibraryPagesAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.viewPager).apply {
            // Saving is off, so the pager does not restore saved page state into the fresh adapter
            // created on each resume.
            isSaveEnabled = false
            adapter = pageAdapter
        }

        // The mediator of an earlier resume is detached first, so its listeners do not pile up.
        tabsMediator?.detach()
        tabsMediator = TabLayoutMediator(requireView().findViewById(R.id.tabs),requireView().findViewById(R.id.viewPager)) {tab,position ->
            tab.text = when (position) {
                MyLibraryPagesAdapter.CONTINUE_LISTENING_POS -> {
                    getString(R.string.library_tab_continue_listening)
                }
                MyLibraryPagesAdapter.DOWNLOADS_POS -> {
                    getString(R.string.library_tab_downloads)
                }
                MyLibraryPagesAdapter.LIKES_POS -> {
                    getString(R.string.library_tab_likes)
                }
                MyLibraryPagesAdapter.SUBS_POS -> {
                    getString(R.string.library_tab_subscriptions)
                }
                else -> { getString(R.string.library_tab_likes) }
            }
        }
        tabsMediator?.attach()
    }

    fun navigateToDownloadsTab() {
        // The switch runs 1000 ms later on the calling thread's looper; if the view is gone by
        // then, nothing happens.
        Handler().postDelayed({
            val viewPager = view?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.setCurrentItem(MyLibraryPagesAdapter.DOWNLOADS_POS)
        },1000)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter drops the pager's reference to the page adapter when the view is
        // destroyed.
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = null
    }
}
