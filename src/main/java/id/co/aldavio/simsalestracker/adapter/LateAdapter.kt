/*
 * Backs a spinner-style list of plain strings, building a bare TextView for both the closed view
 * and the dropdown rows.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class LateAdapter (context: Context, resource: Int, private val descriptions: ArrayList<String>) : ArrayAdapter<String> (context, resource, descriptions){

    override fun getCount(): Int = descriptions.size

    override fun getItem(position: Int): String = descriptions[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new TextView is made on every call, and convertView and the resource id go unused, so
        // the layout passed in has no effect on these views.
        val textView = TextView(context)

        textView.text = descriptions[position]

        return textView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val textView = TextView(context)

        textView.text = descriptions[position]

        return textView
    }

}
