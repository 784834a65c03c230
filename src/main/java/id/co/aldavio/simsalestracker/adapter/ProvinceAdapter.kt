/*
 * Adapts a list of provinces for a spinner. The same list is handed to ArrayAdapter and read
 * directly by every override, and each row id is the province's own id.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import id.co.aldavio.simsalestracker.model.singleton.Province

class ProvinceAdapter(context: Context, resource: Int, private val provinces: ArrayList<Province>) : ArrayAdapter<Province>(context, resource, provinces) {

    override fun getCount(): Int {
        return provinces.size
    }

    override fun getItem(position: Int): Province {
        return provinces[position]
    }

    override fun getItemId(position: Int): Long {
        return provinces[position].id.toLong()
    }

    /**
     * Each call builds a new bare TextView holding only the name; the dropdown below does the
     * same, so the closed and open spinner rows look alike.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val text = TextView(context)
        text.text = provinces[position].name
        return text
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val text = TextView(context)
        text.text = provinces[position].name
        return text
    }
}
