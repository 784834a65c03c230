/*
 * Adapts quantity types for a spinner. The list passed in backs ArrayAdapter and is also indexed
 * directly by each override, with row ids taken from each type's id.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import id.co.aldavio.simsalestracker.model.singleton.QtyType

class QtyTypeAdapter(context: Context, resource: Int, private val qtyTypes: ArrayList<QtyType>) : ArrayAdapter<QtyType>(context, resource, qtyTypes) {

    override fun getCount(): Int {
        return qtyTypes.size
    }

    override fun getItem(position: Int): QtyType {
        return qtyTypes[position]
    }

    override fun getItemId(position: Int): Long {
        return qtyTypes[position].id.toLong()
    }

    /**
     * A fresh TextView with just the type name is made per call; getDropDownView repeats this, so
     * the selected and listed rows match.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val text = TextView(context)
        text.text = qtyTypes[position].name
        return text
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val text = TextView(context)
        text.text = qtyTypes[position].name
        return text
    }
}
