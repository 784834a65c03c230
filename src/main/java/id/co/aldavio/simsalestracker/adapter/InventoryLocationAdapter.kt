/*
 * Supplies inventory locations to a spinner-style list, showing each location's name in a plain
 * TextView for both the closed view and the drop-down rows. Row ids come from each location's own
 * id, so a selection can be mapped back to a location.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation

class InventoryLocationAdapter(context: Context, resource: Int, private val inventoryLocations: ArrayList<InventoryLocation>) : ArrayAdapter<InventoryLocation>(context, resource, inventoryLocations) {

    override fun getCount(): Int {
        return inventoryLocations.size
    }

    override fun getItem(position: Int): InventoryLocation {
        return inventoryLocations[position]
    }

    override fun getItemId(position: Int): Long {
        // The Int id is widened to Long, so a location with id 12 reports item id 12L.
        return inventoryLocations[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is not reused. Each call creates a new TextView with no styling beyond its
        // text.
        val view = TextView(context)
        view.text = inventoryLocations[position].name

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = TextView(context)
        view.text = inventoryLocations[position].name

        return view
    }
}
