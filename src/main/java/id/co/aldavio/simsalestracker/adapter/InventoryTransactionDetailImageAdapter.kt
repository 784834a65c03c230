/*
 * Fills the image grid for one inventory location: each stored path is loaded with Picasso, and
 * one extra trailing cell shows an add-picture button. Tapping that cell sends the location id
 * given at construction to OnAddImageClickListener, so the caller knows which location the new
 * picture belongs to.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.R
import kotlinx.android.synthetic.main.model_inventory_transaction_detail_image.view.*

class InventoryTransactionDetailImageAdapter(
    private val imagePaths: ArrayList<String>,
    private val inventoryLocationId: Int,
    private val addImageClickListener: OnAddImageClickListener
) : RecyclerView.Adapter<InventoryTransactionDetailImageAdapter.ViewHolder>() {

    // One extra cell at the end for the add-picture button
    override fun getItemCount(): Int = imagePaths.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.model_inventory_transaction_detail_image, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any position past the last path is the trailing cell: with 3 paths, positions 0 to 2
        // load images and position 3 gets the "add" marker.
        if (position >= imagePaths.size) {
            holder.bind("add", inventoryLocationId, addImageClickListener)
        } else {
            val imagePath = imagePaths[position]

            holder.bind(imagePath, inventoryLocationId, addImageClickListener)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(path: String, inventoryLocationId: Int, addImageClickListener: OnAddImageClickListener) {
            // Any path equal to "add" is drawn as the button and not loaded.
            if (path == "add") {
                // Both views are set on every bind because a recycled holder may have last shown
                // the other kind of cell.
                itemView.addPictureRL.visibility = VISIBLE
                itemView.inventoryIV.visibility = GONE

                itemView.addPictureRL.setOnClickListener {
                    addImageClickListener.onAddImage(inventoryLocationId)
                }
            } else {
                itemView.addPictureRL.visibility = GONE
                itemView.inventoryIV.visibility = VISIBLE

                Picasso.get()
                    .load(path)
                    .into(itemView.inventoryIV)
            }
        }

    }

    interface OnAddImageClickListener {
        fun onAddImage(inventoryLocationId: Int)
    }

}
