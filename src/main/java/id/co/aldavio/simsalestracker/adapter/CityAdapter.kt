/*
 * Feeds a list of City objects to an ArrayAdapter-based widget. The same list drives counts,
 * items, ids and both the collapsed and drop-down views, each of which is a plain TextView holding
 * the city name.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import id.co.aldavio.simsalestracker.model.singleton.City

import java.util.ArrayList

class CityAdapter(context: Context, resource: Int, private val cities: ArrayList<City>):
    ArrayAdapter<City>(context, resource, cities) {

    override fun getCount(): Int {
        return cities.size
    }

    override fun getItem(position: Int): City {
        return cities[position]
    }

    /**
     * Returns the city's own id rather than its position, so selection callbacks receive that id.
     */
    override fun getItemId(pos: Int): Long {
        return cities[pos].id.toLong()
    }

    /**
     * Creates a new TextView on every call instead of reusing the passed-in view.
     */
    override fun getView(pos: Int, view: View?, parent: ViewGroup?): View {
        val textView = TextView(context)
        textView.setText(cities[pos].name)

        return textView
    }

    override fun getDropDownView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val textView = TextView(context)
        textView.setText(cities[pos].name)
        return textView
    }
}
