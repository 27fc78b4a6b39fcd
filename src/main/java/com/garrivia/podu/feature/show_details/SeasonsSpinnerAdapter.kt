/*
 * Supplies the rows of a season spinner from a list of strings. Both the closed spinner and its
 * drop-down list build rows through one shared helper, which sets the season text and paints the
 * row with the screen background colour. The closed view then hides the divider and clears that
 * colour. convertView is never reused, so every call inflates a new row.
 */
package com.garrivia.podu.feature.show_details

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garrivia.podu.R
import com.garrivia.podu.utils.gone

class SeasonsSpinnerAdapter(context: Context) :
    ArrayAdapter<String>(context, R.layout.item_season_spinner) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = parent.makeCustomView(position)
        // getDimension returns pixels as a float, and toInt truncates it; the start padding is
        // larger than the other three sides.
        view.setPaddingRelative(
            view.context.resources.getDimension(R.dimen._7sdp).toInt(),
            view.context.resources.getDimension(R.dimen._2sdp).toInt(),
            view.context.resources.getDimension(R.dimen._2sdp).toInt(),
            view.context.resources.getDimension(R.dimen._2sdp).toInt()
        )
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = parent.makeCustomView(position)
        val divider = view.findViewById<View>(R.id.seasonDivider)
        // Only drop-down rows keep the divider.
        divider.gone()

        view.setPaddingRelative(
            view.context.resources.getDimension(R.dimen._7sdp).toInt(),
            view.context.resources.getDimension(R.dimen._2sdp).toInt(),
            view.context.resources.getDimension(R.dimen._2sdp).toInt(),
            view.context.resources.getDimension(R.dimen._2sdp).toInt()
        )

        val linearLayout = view.findViewById<LinearLayout>(R.id.rootItemView)
        // Replaces the background colour set in makeCustomView.
        linearLayout.setBackgroundColor(Color.TRANSPARENT)

        return view
    }

    private fun ViewGroup.makeCustomView(position: Int): View {
        val item = getItem(position)
        // Inside this extension, context resolves to the parent ViewGroup's context rather than
        // the adapter's.
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because the adapter view, not this code, adds the returned row to
        // the parent.
        val view = inflater.inflate(R.layout.item_season_spinner, this, false)

        val linearLayout = view.findViewById<LinearLayout>(R.id.rootItemView)
        linearLayout.setBackgroundColor(ContextCompat.getColor(this@SeasonsSpinnerAdapter.context, R.color.screen_bg_color))

        val seasonTextView = view.findViewById<TextView>(R.id.seasonText)
        seasonTextView.text = item
        return view
    }
}
