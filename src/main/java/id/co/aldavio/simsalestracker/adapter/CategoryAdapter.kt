/*
 * Shows a category tree as nested RecyclerViews, where each row is either a leaf with a select
 * button or a parent that hosts its own child list. onCreateViewHolder inflates the row layout,
 * and onBindViewHolder hands the category, its indent and the listener to ViewHolder.bind, which
 * chooses the leaf or parent layout. Parent rows build a new CategoryAdapter for their children,
 * with the indent increased by four. The same listener is passed down through every level, so
 * tapping a leaf at any depth reports to it.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Category

import java.util.ArrayList

class CategoryAdapter(private val categories: ArrayList<Category>, private val spaceCount: Int, private val onSelectListener: OnSelectListener):
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(categories[position], spaceCount, onSelectListener)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_category, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(
            category: Category,
            spaceCount: Int,
            onSelectListener: OnSelectListener
        ) {
            var indentedName = category.name
            // Prepends one space per indent step. With spaceCount 0, the range 1..0 is empty and
            // the name stays unchanged. A grandchild of a top-level row gets 0 + 4 + 4 = 8 leading
            // spaces.
            for (x in 1..spaceCount) {
                indentedName = " " + indentedName
            }
            itemView.findViewById<TextView>(R.id.nameTV).text = indentedName
            // A category with no children is treated as a leaf, and only leaves can be selected.
            // Each branch sets both visibilities because holders are recycled, so a reused row
            // would otherwise keep the layout of its previous category.
            if (category.childs.size == 0) {
                itemView.findViewById<Button>(R.id.selectButton).visibility = View.VISIBLE
                itemView.findViewById<RecyclerView>(R.id.childsRV).visibility = View.GONE
                itemView.findViewById<Button>(R.id.selectButton).setOnClickListener {
                    onSelectListener.onClick(category)
                }
            } else {
                itemView.findViewById<Button>(R.id.selectButton).visibility = View.GONE
                itemView.findViewById<RecyclerView>(R.id.childsRV).visibility = View.VISIBLE
                // Nested categories are indented further than their parent
                val adapter = CategoryAdapter(category.childs, spaceCount + 4, onSelectListener)
                // Each bind creates a fresh child adapter, so a recycled row never shows the
                // previous parent's children.
                itemView.findViewById<RecyclerView>(R.id.childsRV).adapter = adapter
                itemView.findViewById<RecyclerView>(R.id.childsRV).layoutManager = LinearLayoutManager(itemView.context)
            }
        }
    }

    /**
     * Callback invoked with the chosen leaf category, from whichever nesting level it was tapped.
     */
    interface OnSelectListener {
        fun onClick(category: Category)
    }
}
