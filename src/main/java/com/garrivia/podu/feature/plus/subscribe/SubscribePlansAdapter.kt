/*
 * Binds a fixed list of plans to selectable rows and keeps a single selection. selectedIndex holds
 * the checked row's adapter position and starts at -1 for none. Each bind compares it with the
 * row's position to set the checkbox and the border colour. A tap on the row or its checkbox moves
 * selectedIndex, asks both the old and new rows to rebind, then passes the plan to the callback.
 */
package com.garrivia.podu.feature.plus.subscribe

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.utils.toDP
import kotlinx.android.synthetic.main.item_select_plan.view.*

class SubscribePlansAdapter(private val plans : List<Plan>, val callback: SubscribePlanCallback) : RecyclerView.Adapter<SubscribePlansAdapter.ViewHolder>() {

    // -1 matches no position, so every row binds unchecked until the first tap.
    private var selectedIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_select_plan, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads the plan by the holder's absoluteAdapterPosition rather than the position
        // argument.
        holder.bind(plans[holder.absoluteAdapterPosition])
    }

    override fun getItemCount(): Int = plans.size

    inner class ViewHolder(val view : View) : RecyclerView.ViewHolder(view) {

        fun bind(plan : Plan) {
            with(view) {
                titleTextView.text = context.getString(plan.title)
                // The amount fills the format placeholder in R.string.egp, for example 199 for the
                // annual plan.
                priceTextView.text = String.format(context.getString(R.string.egp), plan.amount)
                periodTextView.text = context.getString(plan.period)

                tagTextView.visibility = if (plan.showTag) View.VISIBLE else View.GONE

                checkbox.isChecked = selectedIndex == absoluteAdapterPosition
                // The cast requires the row background to be a GradientDrawable. mutate() gives each
                // row its own border. The stroke is transparent when unchecked, so the border vanishes.
                container.background = (container.background.mutate() as GradientDrawable).apply {
                    setStroke(2.0f.toDP(resources),  if (checkbox.isChecked) ContextCompat.getColor(view.context ,R.color.colorAccent) else Color.TRANSPARENT)
                }

                // Both the whole row and the checkbox call checkItem, so a tap on either selects
                // the plan.
                setOnClickListener { checkItem() }
                checkbox.setOnClickListener { checkItem() }
            }
        }

        // Moves the selection to this row, redraws the old and new rows and reports the plan.
        private fun checkItem() {
            selectedIndex.let { index ->
                selectedIndex = absoluteAdapterPosition
                // index still holds the old position, so the row that was checked rebinds
                // unchecked.
                notifyItemChanged(index)
                notifyItemChanged(selectedIndex)

                callback.onSelectedPlan(plans[absoluteAdapterPosition])
            }
        }
    }
}
