/*
 * Supplies documentation categories to a spinner-style list, showing each category's name in a
 * plain TextView for both the closed view and the drop-down rows. Row ids come from each
 * category's own id, so a selection can be mapped back to a category without a separate lookup.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import id.co.aldavio.simsalestracker.model.singleton.DocumentationCategory

class DocumentationCategoryAdapter(context: Context, resource: Int, private val documentationCategories: ArrayList<DocumentationCategory>) : ArrayAdapter<DocumentationCategory>(context, resource, documentationCategories) {

    override fun getCount(): Int {
        return documentationCategories.size
    }

    override fun getItem(position: Int): DocumentationCategory {
        return documentationCategories[position]
    }

    override fun getItemId(position: Int): Long {
        // The category's Int id is widened to Long, so a category with id 7 reports item id 7L.
        return documentationCategories[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored, so each call builds a new unstyled TextView holding only the
        // name.
        val view = TextView(context)
        view.text = documentationCategories[position].name

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = TextView(context)
        view.text = documentationCategories[position].name

        return view
    }
}
