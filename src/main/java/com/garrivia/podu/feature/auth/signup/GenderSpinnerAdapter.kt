/*
 * Supplies spinner rows from a list of strings. The collapsed selection and each dropdown row are
 * built from the same inflated layout, which shows the item text on the screen background colour.
 * The collapsed view then hides its divider and clears that background.
 */
package com.garrivia.podu.feature.auth.signup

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

class GenderSpinnerAdapter(context: Context) :
    ArrayAdapter<String>(context, R.layout.item_gender_spinner) {

    /**
     * Inflates a new row on every call and ignores convertView, so changes that getView makes to
     * its row never carry over into dropdown rows.
     */
    private fun makeCustomView(position: Int, convertView: View?, parent: ViewGroup): View {
        val text = getItem(position)
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gender_spinner, parent, false)
            .apply {
                findViewById<LinearLayout>(R.id.rootItemView)
                    .setBackgroundColor(ContextCompat.getColor(this@GenderSpinnerAdapter.context, R.color.screen_bg_color))
                    .apply {
                        findViewById<TextView>(R.id.genderText).text = text
                    }
            }
    }

    /**
     * Row 0 is disabled, so the first item cannot be chosen from the dropdown; with three items,
     * only positions 1 and 2 respond to taps.
     */
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return makeCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return makeCustomView(position, convertView, parent).apply {
            findViewById<View>(R.id.genderDivider).gone()
            findViewById<LinearLayout>(R.id.rootItemView).setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
