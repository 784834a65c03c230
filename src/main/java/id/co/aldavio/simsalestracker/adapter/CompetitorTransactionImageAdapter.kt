/*
 * Lists competitor transaction images as tiles, each loaded from its path with Picasso, and ends
 * with one extra tile that asks the host to add a picture. onBindViewHolder sends every position
 * past the last path to the add tile, and ViewHolder.bind switches which view in the recycled row
 * is visible.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.R
import kotlinx.android.synthetic.main.model_competitor_transaction_image.view.*

class CompetitorTransactionImageAdapter(
    private val imagePaths: ArrayList<String>,
    private val addImageClickListener: OnAddImageClickListener
) : RecyclerView.Adapter<CompetitorTransactionImageAdapter.ViewHolder>() {

    // Called only from the add tile's click. The adapter never changes imagePaths itself, so a new
    // image appears only once the caller updates that list and notifies the adapter.
    interface OnAddImageClickListener {
        fun onAddImage()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.model_competitor_transaction_image, parent, false)
        return ViewHolder(view)
    }

    // One extra item for the trailing "add picture" tile
    override fun getItemCount() = imagePaths.size + 1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With 3 paths the count is 4. Positions 0 to 2 show images, and position 3, the only one
        // with position >= size, shows the add tile.
        when (position >= imagePaths.size) {
            true -> holder.bind("add", addImageClickListener)
            else -> holder.bind(imagePaths[position], addImageClickListener)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(path: String, addImageClickListener: OnAddImageClickListener) {
            // The literal "add" is compared by value, so this branch is taken for the add tile and
            // for any path equal to that text.
            if (path == "add") {
                // Both views are set on every bind because a recycled row may still show the state
                // of its previous tile.
                itemView.addPictureRL.visibility = View.VISIBLE
                itemView.inventoryIV.visibility = View.GONE
                itemView.addPictureRL.setOnClickListener {
                    addImageClickListener.onAddImage()
                }
            } else {
                itemView.addPictureRL.visibility = View.GONE
                itemView.inventoryIV.visibility = View.VISIBLE
                Picasso.get().load(path).into(itemView.inventoryIV)
            }
        }
    }
}
