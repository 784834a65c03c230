/*
 * Backs a spinner of districts: each entry shows the district name, and its item id is the
 * district id, so selection callbacks can pass that id on directly. Both getView and
 * getDropDownView build a new plain TextView on each call, ignoring convertView and the resource
 * layout.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import id.co.aldavio.simsalestracker.model.singleton.District

/**
 * [ArrayAdapter] to make [District] behave like [Spinner] element
 */
class DistrictAdapter(context: Context,
                                resource: Int,
                                private val districts: ArrayList<District>) :
    ArrayAdapter<District>(context, resource, districts) {

    override fun getCount(): Int = districts.size

    override fun getItem(position: Int): District = districts[position]

    override fun getItemId(position: Int): Long = districts[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val textView = TextView(context)
        textView.text = districts[position].name
        return textView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val textView = TextView(context)
        textView.text = districts[position].name
        return textView
    }
}
