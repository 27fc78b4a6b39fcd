/*
 * Shows payment methods as a single-choice list. bind fills each row's icon and title from
 * resource ids, then marks the row whose position equals selectedIndex with a checked box and an
 * accent border. Tapping either the row or its checkbox runs checkItem. checkItem moves
 * selectedIndex, rebinds the old and new rows, and reports the row's Payment to the callback.
 */
package com.garrivia.podu.feature.plus.payment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.utils.toDP
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

class PaymentMethodAdapter(private val paymentMethods: List<PaymentMethod>, private val callback: PaymentMethodCallback) :
    RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder>() {
    /**
     * -1 matches no row, so every row starts unchecked.
     */
    private var selectedIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_select_payment, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(paymentMethods[holder.absoluteAdapterPosition])
    }

    override fun getItemCount(): Int = paymentMethods.size

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(paymentMethod: PaymentMethod) {
            view.findViewById<ImageView>(R.id.iconImageView)
                .setImageDrawable(
                    ContextCompat.getDrawable(view.context, paymentMethod.icon)
                )
            view.findViewById<TextView>(R.id.titleTextView)
                .text = view.context.getString(paymentMethod.title)

            view.findViewById<CheckBox>(R.id.checkbox).isChecked = selectedIndex == absoluteAdapterPosition
            // The cast requires the container background to be a GradientDrawable; any other
            // drawable type throws ClassCastException.
            val containerBackground = view.findViewById<ConstraintLayout>(R.id.container).background as GradientDrawable
            // Unchecked rows get a transparent stroke of the same width, so selecting a row
            // changes only the border colour.
            containerBackground.setStroke(
                2f.toDP(view.resources), if (view.findViewById<CheckBox>(R.id.checkbox).isChecked) ContextCompat.getColor(view.context, R.color.colorAccent) else Color.TRANSPARENT
            )
            view.findViewById<ConstraintLayout>(R.id.container).background = containerBackground

            view.setOnClickListener {
                checkItem()
            }

            view.findViewById<CheckBox>(R.id.checkbox).setOnClickListener {
                checkItem()
            }
        }

        /**
         * Example: with row 1 selected, tapping row 3 saves 1, sets selectedIndex to 3, and
         * rebinds rows 1 and 3, which unchecks 1 and checks 3. The callback then receives row 3's
         * Payment. Tapping the selected row rebinds it twice and still fires the callback.
         */
        private fun checkItem() {
            val index = selectedIndex
            selectedIndex = absoluteAdapterPosition
            notifyItemChanged(index)
            notifyItemChanged(selectedIndex)
            callback.onPaymentMethod(paymentMethods[absoluteAdapterPosition].payment)
        }
    }
}
