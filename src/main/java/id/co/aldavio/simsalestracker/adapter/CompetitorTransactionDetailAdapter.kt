/*
 * Shows one editable card per competitor transaction detail and writes the user's edits straight
 * back into those same detail objects. Each bind fills the name, merk and price fields from the
 * detail. When a field loses focus, the bind stores its text on the detail and reports the whole
 * detail through OnValueUpdatedListener. Each card also hosts two nested lists: an image grid
 * whose add-image requests are forwarded with the detail id, and an inventory list whose add and
 * update callbacks change the detail's inventories before reporting the detail.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransactionDetail
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransactionDetailInventory
import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation
import kotlinx.android.synthetic.main.model_competitor_transaction_detail.view.*

class CompetitorTransactionDetailAdapter(private val competitorTransactionDetails: ArrayList<CompetitorTransactionDetail>, private val inventoryLocations: ArrayList<InventoryLocation>, private val addImageClickListener: CompetitorTransactionDetailImageAdapter.OnAddImageClickListener, private val valueUpdatedListener: OnValueUpdatedListener, private val deleteClickListener: OnDeleteClickListener): RecyclerView.Adapter<CompetitorTransactionDetailAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_competitor_transaction_detail, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Items added to or removed from the list elsewhere only appear once the caller notifies
        // this adapter.
        return competitorTransactionDetails.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(competitorTransactionDetails[position], inventoryLocations, addImageClickListener, valueUpdatedListener, deleteClickListener)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(competitorTransactionDetail: CompetitorTransactionDetail, inventoryLocations: ArrayList<InventoryLocation>, addImageClickListener: CompetitorTransactionDetailImageAdapter.OnAddImageClickListener, valueUpdatedListener: OnValueUpdatedListener, deleteClickListener: OnDeleteClickListener) {
            itemView.competitorNameET.setText(competitorTransactionDetail.competitorName)
            // Edits reach the model only when the field loses focus, not on each keystroke.
            itemView.competitorNameET.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus == false) {
                    competitorTransactionDetail.competitorName = itemView.competitorNameET.text.toString()
                    valueUpdatedListener.onUpdated(competitorTransactionDetail)
                }
            }
            itemView.merkET.setText(competitorTransactionDetail.merk)
            itemView.merkET.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus == false) {
                    competitorTransactionDetail.merk = itemView.merkET.text.toString()
                    valueUpdatedListener.onUpdated(competitorTransactionDetail)
                }
            }
            // A price of 0 or below shows an empty field; for example, 1500 shows "1500" and 0
            // shows "".
            if (competitorTransactionDetail.price > 0) {
                itemView.priceET.setText(competitorTransactionDetail.price.toString())
            } else {
                itemView.priceET.setText("")
            }
            itemView.priceET.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus == false) {
                    // Empty, non-numeric or out-of-Int-range text makes toInt throw; the exception
                    // is logged and the price is stored as 0, so "12a" saves 0.
                    var parsedPrice = 0
                    try {
                        parsedPrice = itemView.priceET.text.toString().toInt()
                    } catch (ex: Exception) {
                        Log.e("Price conversion error", ex.toString())
                    }

                    competitorTransactionDetail.price = parsedPrice
                    valueUpdatedListener.onUpdated(competitorTransactionDetail)
                }
            }
            itemView.deleteButton.setOnClickListener {
                // The detail is not removed here; the listener gets the detail and decides what to
                // do with it.
                deleteClickListener.onDeleted(competitorTransactionDetail)
            }

            val images = competitorTransactionDetail.images
            val id = competitorTransactionDetail.id
            // A new image adapter is built on every bind; its add-image callback passes the detail
            // id up to the outer listener.
            val imageAdapter = CompetitorTransactionDetailImageAdapter(
                images,
                id,
                object : CompetitorTransactionDetailImageAdapter.OnAddImageClickListener {
                    override fun onAddImage(competitorTransactionDetailId: Int) {
                        addImageClickListener.onAddImage(competitorTransactionDetailId)
                    }
                }
            )
            itemView.imagesRV.adapter = imageAdapter
            // Images are laid out five per row.
            itemView.imagesRV.layoutManager = GridLayoutManager(itemView.context, 5)

            // The variable is declared before it is assigned so the onAdd callback can refer to
            // the adapter it is passed to; the callback runs after this assignment, so the later
            // !! finds a value.
            var inventoryAdapter: CompetitorTransactionDetailInventoryAdapter? = null
            inventoryAdapter = CompetitorTransactionDetailInventoryAdapter(
                competitorTransactionDetail.inventories,
                inventoryLocations,
                object : CompetitorTransactionDetailInventoryAdapter.OnAddListener {
                    override fun onAdd() {
                        // With inventories whose ids are 0 and 3, the new inventory gets id 4;
                        // gaps in the ids are not reused.
                        val inventory = CompetitorTransactionDetailInventory()
                        // New id follows the id of the last inventory, starting at 0
                        inventory.id = if (competitorTransactionDetail.inventories.size > 0) competitorTransactionDetail.inventories[competitorTransactionDetail.inventories.size - 1].id + 1 else 0
                        // A new row defaults to the first location, so inventoryLocations must
                        // hold at least one entry or this indexing throws.
                        inventory.locationId = inventoryLocations[0].id
                        competitorTransactionDetail.inventories.add(inventory)
                        // The whole nested list is redrawn so the appended row shows up.
                        inventoryAdapter!!.notifyDataSetChanged()

                        valueUpdatedListener.onUpdated(competitorTransactionDetail)
                    }
                },
                object: CompetitorTransactionDetailInventoryAdapter.OnValueUpdatedListener {
                    override fun onUpdated(
                        competitorTransactionDetailInventory: CompetitorTransactionDetailInventory
                    ) {
                        // Only the first inventory with a matching id is replaced; if no id
                        // matches, the list stays unchanged but the update is still reported.
                        for (i in 0 until competitorTransactionDetail.inventories.size) {
                            if (competitorTransactionDetail.inventories[i].id == competitorTransactionDetailInventory.id) {
                                competitorTransactionDetail.inventories[i] = competitorTransactionDetailInventory
                                break
                            }
                        }

                        // Every inventory change is reported upward as an update of the whole
                        // parent detail.
                        valueUpdatedListener.onUpdated(competitorTransactionDetail)
                    }
                }
            )
            itemView.inventoryRV.adapter = inventoryAdapter
            // Inventory rows are stacked in one vertical column.
            itemView.inventoryRV.layoutManager = LinearLayoutManager(itemView.context)
        }
    }

    // Implemented by the owner of the list, which receives the detail whose delete button was
    // pressed.
    interface OnDeleteClickListener {
        fun onDeleted(competitorTransactionDetail: CompetitorTransactionDetail)
    }

    // Receives the whole detail after any of its fields or inventories changes.
    interface OnValueUpdatedListener {
        fun onUpdated(competitorTransactionDetail: CompetitorTransactionDetail)
    }
}
