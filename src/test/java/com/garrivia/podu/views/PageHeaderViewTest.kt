/*
 * Builds PageHeaderView in an AppTheme context, once with an attribute set and once without. It
 * checks the title text and the visibility of the search icon in each case.
 */
package com.garrivia.podu.views

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garrivia.podu.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageHeaderViewTest {

    /**
     * The view is inflated in a context themed with AppTheme, so its layout can resolve theme
     * attributes.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /** The view reads the search-icon flag and the title from its styleable. */
    @Test
    fun readsSearchFlagAndTitleFromXmlAttributes() {
        // The attributes are the view's own styleable entries, given as strings the way XML
        // inflation would supply them.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.phv_hasSearchIcon, "true")
            .addAttribute(R.attr.phv_pageTitle, "Shows")
            .build()

        val header = PageHeaderView(context, attrs)

        assertEquals("Shows", header.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(View.VISIBLE, header.findViewById<ImageView>(R.id.ivSearch).visibility)
    }

    @Test
    fun withoutAttributesHasEmptyTitleAndNoSearchIcon() {
        // With no attribute set, the title is empty and the search icon is GONE.
        val header = PageHeaderView(context)

        assertEquals("", header.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(View.GONE, header.findViewById<ImageView>(R.id.ivSearch).visibility)
    }
}
