/*
 * Supplies product labels to a list or spinner from the product list alone; the ArrayAdapter's own
 * storage stays empty, because no items reach the super constructor.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.widget.ArrayAdapter
import id.co.aldavio.simsalestracker.model.singleton.Product

class ProductAdapter(context: Context, textViewResourceId: Int, val products: ArrayList<Product>) : ArrayAdapter<String>(context, textViewResourceId) {

    override fun getCount(): Int {
        return products.size
    }

    override fun getItem(position: Int): String {
        // Each label joins merk, model and type with single spaces.
        return products[position].merk + " " + products[position].model + " " + products[position].type
    }

    override fun getItemId(position: Int): Long {
        return products[position].id.toLong()
    }
}
