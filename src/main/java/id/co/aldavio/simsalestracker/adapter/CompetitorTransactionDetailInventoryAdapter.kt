/*
 * Shows one editable row per CompetitorTransactionDetailInventory entry, with a location spinner
 * and box and unit quantity fields. Every edit is written straight into that row's entry object,
 * which is then passed to OnValueUpdatedListener.onUpdated. The spinners take their choices from
 * the shared inventoryLocations list. Only the last row shows an add button, which calls
 * OnAddListener.onAdd.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransactionDetailInventory
import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation
import kotlinx.android.synthetic.main.model_competitor_transaction_detail_inventory.view.*

class CompetitorTransactionDetailInventoryAdapter(private val competitorTransactionDetailInventories: ArrayList<CompetitorTransactionDetailInventory>, private val inventoryLocations: ArrayList<InventoryLocation>, private val addListener: OnAddListener, private val valueUpdatedListener: OnValueUpdatedListener) : RecyclerView.Adapter<CompetitorTransactionDetailInventoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompetitorTransactionDetailInventoryAdapter.ViewHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.model_competitor_transaction_detail_inventory, parent, false)
        return ViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return competitorTransactionDetailInventories.count()
    }

    override fun onBindViewHolder(holder: CompetitorTransactionDetailInventoryAdapter.ViewHolder, position: Int) {
        // Only the last row shows the add button
        val isAddVisible = position >= competitorTransactionDetailInventories.size - 1
        val competitorTransactionDetailInventory = competitorTransactionDetailInventories[position]
        holder.bind(competitorTransactionDetailInventory, isAddVisible, inventoryLocations, addListener, valueUpdatedListener)
    }

    interface OnAddListener {
        fun onAdd()
    }

    interface OnValueUpdatedListener {
        fun onUpdated(competitorTransactionDetailInventory: CompetitorTransactionDetailInventory)
    }

    class ViewHolder : RecyclerView.ViewHolder {

        constructor(view: View) : super(view)

        fun bind(competitorTransactionDetailInventory: CompetitorTransactionDetailInventory, isAddVisible: Boolean, inventoryLocations: ArrayList<InventoryLocation>, addListener: OnAddListener, valueUpdatedListener: OnValueUpdatedListener) {
            // Listeners
            if (isAddVisible) {
                itemView.addButton.visibility = View.VISIBLE

                itemView.addButton.setOnClickListener(View.OnClickListener {
                    addListener.onAdd()
                })
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the other
                // rows keep the same shape.
                itemView.addButton.visibility = View.INVISIBLE
            }

            // Setup inventory location spinner
            val locationAdapter = InventoryLocationAdapter(itemView.context, android.R.layout.simple_spinner_item, inventoryLocations)
            // A new spinner adapter is built on every bind, from the same list whose indices
            // onItemSelected uses below.
            itemView.locationSpinner.adapter = locationAdapter

            // Set initial value
            val index = inventoryLocations.indexOfFirst{
                it.id == competitorTransactionDetailInventory.locationId
            }

            // If the entry's locationId matches no location, index 0 is selected.
            val selectedIndex = if(index != -1) index else 0

            // Select the saved location, or the first one if none matches
            itemView.locationSpinner.setSelection(selectedIndex)

            itemView.locationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // position indexes inventoryLocations, the list backing the spinner, so the id
                    // stored here matches the visible choice.
                    competitorTransactionDetailInventory.locationId = inventoryLocations[position].id
                    valueUpdatedListener.onUpdated(competitorTransactionDetailInventory)
                }
            }

            // Box Quantity
            if(competitorTransactionDetailInventory.boxQty > 0){
                itemView.boxQtyET.setText(competitorTransactionDetailInventory.boxQty.toString())
            } else {
                itemView.boxQtyET.setText("")
            }

            // Setting the listener replaces the one from the previous bind, so a recycled view
            // writes only to the entry bound last.
            itemView.boxQtyET.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    // The value is committed only when the field loses focus, not on each
                    // keystroke.
                    if (!hasFocus) {
                        var qty = 0

                        try {
                            // Blank or non-numeric text throws, is logged, and leaves qty at 0;
                            // for example, "" stores 0 and "12" stores 12.
                            qty = Integer.parseInt(itemView.boxQtyET.text.toString())
                        } catch (e: Exception) {
                            Log.e("Box conversion error", e.toString())
                        }

                        // The entry is changed in place, so the adapter's list already holds the
                        // new value when the listener receives it.
                        competitorTransactionDetailInventory.boxQty = qty
                        valueUpdatedListener.onUpdated(competitorTransactionDetailInventory)
                    }
                }
            })

            // Unit Quantity
            if(competitorTransactionDetailInventory.unitQty > 0){
                itemView.unitQtyET.setText(competitorTransactionDetailInventory.unitQty.toString())
            } else {
                itemView.unitQtyET.setText("")
            }

            itemView.unitQtyET.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    // Mirrors the box quantity handler: on focus loss, a parse failure stores 0,
                    // and the entry is updated and reported.
                    if (!hasFocus) {
                        var qty = 0

                        try {
                            qty = Integer.parseInt(itemView.unitQtyET.text.toString())
                        } catch (e: Exception) {
                            Log.e("Unit conversion error", e.toString())
                        }

                        competitorTransactionDetailInventory.unitQty = qty
                        valueUpdatedListener.onUpdated(competitorTransactionDetailInventory)
                    }
                }
            })
        }
    }
}
