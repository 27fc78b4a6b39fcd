/*
 * Shows one row per category. Each row is a CategoryView that is handed its category and the
 * shared ShowActionsDelegate. The host can look up and refresh only the rows that hold a given
 * show. addCategories replaces the whole list and redraws every row.
 */
package com.garrivia.podu.feature.shows.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.models.Category
import com.garrivia.podu.views.ShowView
import com.garrivia.podu.views.section_view.CategoryView

class CategoriesRecyclerAdapter(private val categories: MutableList<Category> = mutableListOf(),
                                    val showActionsDelegate: ShowView.ShowActionsDelegate) : RecyclerView.Adapter<CategoriesRecyclerAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_section, parent, false)
        return CategoryViewHolder(view)
    }

    /**
     * For every category that lists the show, adds both its index and the index before it, in
     * category order. For example, a show in categories 0 and 3 gives [-1, 0, 2, 3], and a show in
     * none gives an empty list.
     */
    fun getSectionPositionsForShow(id: Int): List<Int> {
        val positions: MutableList<Int> = mutableListOf()
        categories.forEachIndexed { i, category ->
            if (category.shows.firstOrNull { it.id == id } != null) {
                positions.add(i - 1)
                positions.add(i)
            }
        }
        return positions
    }

    fun addCategories(newList: List<Category>) {
        categories.clear()
        categories.addAll(newList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bindView(categories[position])
        // The holder is marked non-recyclable each time it is bound, so RecyclerView keeps it out
        // of the recycled pool rather than reusing it for another category.
        holder.setIsRecyclable(false)
    }

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindView(category: Category) {
            (itemView as CategoryView).initView(category, showActionsDelegate)
        }

        fun updateSingleShowInList(id: Int) {
            (itemView as CategoryView).updateShowsListWithId(id)
        }
    }
}
