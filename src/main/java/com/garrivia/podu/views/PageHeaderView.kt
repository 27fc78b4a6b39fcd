/*
 * A page header with a title, an optional back icon and a right-hand icon that opens search or
 * runs a custom action. init inflates the layout and then reads the phv_hasSearchIcon and
 * phv_pageTitle XML attributes. The public methods let a screen change the icon and back button
 * later, and later calls override earlier listeners and visibility.
 */
package com.garrivia.podu.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.garrivia.podu.R
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.search.SearchFragment
import com.garrivia.podu.utils.LangUtils
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.visible
import kotlinx.android.synthetic.main.view_page_header.view.*

class PageHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_page_header, this)
        configAttrs(attrs)
    }

    private fun configAttrs(attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.PageHeaderView)
        // Any failure while applying attributes is printed rather than thrown, and finally
        // recycles the typed array in every case.
        try {
            val hasIcon = array.getBoolean(R.styleable.PageHeaderView_phv_hasSearchIcon, false)
            val pageTitle = array.getString(R.styleable.PageHeaderView_phv_pageTitle)
            controlIcon(hasIcon)
            handleTitle(pageTitle)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            array.recycle()
        }
    }

    fun controlIcon(hasIcon: Boolean) {
        if (hasIcon) {
            ivSearch.visible()
            // The context must implement NavigationDelegate. The search fragment is pushed with
            // both flags set to true.
            ivSearch.setOnClickListener {
                (context as NavigationDelegate).changeFragment(
                        SearchFragment(),
                        true,
                        true
                )
            }
        } else {
            ivSearch.gone()
        }
    }

    // Replaces the search icon in place, clearing its background and its previous click handler.
    fun setHeaderCustomIconWithAction(iconResource: Int, withRotation: Boolean = false, action: () -> Unit) {
        ivSearch.visible()
        ivSearch.setImageDrawable(ContextCompat.getDrawable(context, iconResource))
        ivSearch.setBackgroundResource(0)
        ivSearch.setOnClickListener {
            action()
        }
        // Only Arabic gets 180°; English and no saved language (shown as English) get 0°. Without
        // withRotation, the existing rotation is kept.
        if (withRotation){
            if (LangUtils.getCurrentLang() != LangUtils.LanguageType.Arabic){
                ivSearch.rotation = 0F
            }else{
                ivSearch.rotation = 180F
            }
        }
    }

    // Showing the back icon also sets the title's start margin to the _24sdp dimension so the
    // title clears the icon. Hiding the icon leaves that margin as it was.
    fun setHasBackIconWithAction(hasIcon: Boolean, action: () -> Unit) {
        if (hasIcon) {
            ivBack.visible()
            (tvTitle.layoutParams as RelativeLayout.LayoutParams).marginStart = context.resources.getDimension(R.dimen._24sdp).toInt()
            // Assigning the params back makes the view apply the changed margin.
            tvTitle.layoutParams = tvTitle.layoutParams
            ivBack.setOnClickListener {
                action()
            }
        } else {
            ivBack.gone()
        }
    }


    private fun handleTitle(pageTitle: String?) {
        // A missing title attribute gives an empty title.
        tvTitle.text = pageTitle ?: ""
    }
}
