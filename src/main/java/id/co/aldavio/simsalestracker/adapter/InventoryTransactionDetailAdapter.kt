/*
 * Shows one row per inventory location, pairing it with the transaction detail stored under its
 * id, with unit and box quantity fields and a nested image grid. A quantity edit is written into
 * that shared detail object when its field loses focus, then reported through
 * OnValueUpdatedListener. Taps on the add-image cell go to the OnAddImageClickListener, which is
 * passed down to each row's image adapter.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation
import id.co.aldavio.simsalestracker.model.singleton.InventoryTransactionDetail
import kotlinx.android.synthetic.main.model_inventory_transaction_detail.view.*

class InventoryTransactionDetailAdapter(
    private val inventoryTransactionDetails: HashMap<Int, InventoryTransactionDetail>,
    private val inventoryLocations: ArrayList<InventoryLocation>,
    private val addImageClickListener: InventoryTransactionDetailImageAdapter.OnAddImageClickListener,
    private val valueUpdatedListener: OnValueUpdatedListener
) : RecyclerView.Adapter<InventoryTransactionDetailAdapter.ViewHolder>() {

    // Row count follows the location list, not the detail map, so map entries with no matching
    // location are never shown.
    override fun getItemCount(): Int = inventoryLocations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.model_inventory_transaction_detail, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val inventoryLocation = inventoryLocations[position]
        // Every location in the list needs a map entry under its id, or the not-null assertion
        // throws when the row binds.
        val inventoryTransactionDetail = inventoryTransactionDetails[inventoryLocation.id]!!

        holder.bind(inventoryLocation, inventoryTransactionDetail, addImageClickListener, valueUpdatedListener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            inventoryLocation: InventoryLocation,
            inventoryTransactionDetail: InventoryTransactionDetail,
            addImageClickListener: InventoryTransactionDetailImageAdapter.OnAddImageClickListener,
            valueUpdatedListener: OnValueUpdatedListener
        ) {
            itemView.locationTV.text = inventoryLocation.name

            // The value is committed only on focus loss, so typing alone leaves the detail
            // unchanged.
            itemView.unitQtyET.setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    var unitQty = 0

                    try {
                        // Empty or non-numeric text makes toInt throw and leaves 0, so "12" stores
                        // 12 while "" or "abc" stores 0.
                        unitQty = itemView.unitQtyET.text.toString().toInt()
                    } catch (e: Exception) {
                        Log.e("Box conversion error", e.toString())
                    }

                    inventoryTransactionDetail.unitQty = unitQty

                    valueUpdatedListener.onUpdated(inventoryLocation.id, inventoryTransactionDetail)
                }
            }

            // Zero shows as an empty field, and an empty field parses back to 0, so an untouched
            // row stays blank across rebinds.
            if (inventoryTransactionDetail.unitQty > 0){
                itemView.unitQtyET.setText(inventoryTransactionDetail.unitQty.toString())
            } else {
                itemView.unitQtyET.setText("")
            }

            itemView.boxQtyET.setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    var boxQty = 0

                    try {
                        boxQty = itemView.boxQtyET.text.toString().toInt()
                    } catch (e: Exception) {
                        Log.e("Box conversion error", e.toString())
                    }

                    inventoryTransactionDetail.boxQty = boxQty

                    valueUpdatedListener.onUpdated(inventoryLocation.id, inventoryTransactionDetail)
                }
            }

            if (inventoryTransactionDetail.boxQty > 0){
                itemView.boxQtyET.setText(inventoryTransactionDetail.boxQty.toString())
            } else {
                itemView.boxQtyET.setText("")
            }

            // A new image adapter is built on every bind over the detail's own images list, so the
            // grid reads the same list the detail holds.
            val inventoryTransactionDetailImageAdapter = InventoryTransactionDetailImageAdapter(
                inventoryTransactionDetail.images,
                inventoryLocation.id,
                addImageClickListener
            )
            // Five cells per grid row, and the add button always takes the cell after the last
            // image.
            val layoutManager = GridLayoutManager(itemView.context, 5)

            itemView.imagesRV.adapter = inventoryTransactionDetailImageAdapter
            itemView.imagesRV.layoutManager = layoutManager
        }

    }

    // Called with the location id and the detail already updated in place, after either quantity
    // field loses focus.
    interface OnValueUpdatedListener {
        fun onUpdated(inventoryLocationId: Int, inventoryTransactionDetail: InventoryTransactionDetail)
    }

}
