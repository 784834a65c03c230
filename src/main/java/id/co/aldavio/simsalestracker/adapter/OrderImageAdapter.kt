/*
 * Shows a grid of image thumbnails loaded by path, followed by one extra tile that asks for a new
 * image. The last adapter position always binds the marker string "add". That tile is shown with
 * its click area visible, and a tap calls onAddImage.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.R
import kotlinx.android.synthetic.main.model_order_image.view.*

class OrderImageAdapter(private val imagePaths: ArrayList<String>,
                        private val addImageClickListener: OnAddImageClickListener)
    : RecyclerView.Adapter<OrderImageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_order_image,
                parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The extra slot is for the add tile, so an empty list still shows one item.
        return imagePaths.size + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any position past the last path binds the add tile. With two paths, position 2 binds
        // "add".
        if (position >= imagePaths.size) {
            holder.bind("add", addImageClickListener)
        } else {
            holder.bind(imagePaths[position], addImageClickListener)
        }
    }

    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

        fun bind(path : String, addImageClickListener: OnAddImageClickListener) {
            // The literal "add" chooses the add tile; any other string is treated as an image
            // path.
            if (path == "add") {
                itemView.addPictureRL.visibility = View.VISIBLE
                itemView.inventoryIV.visibility = View.GONE
                itemView.addPictureRL.setOnClickListener {
                    addImageClickListener.onAddImage()
                }
            } else {
                itemView.addPictureRL.visibility = View.GONE
                itemView.inventoryIV.visibility = View.VISIBLE
                // Picasso loads the image asynchronously into the recycled ImageView.
                Picasso.get().load(path).into(itemView.inventoryIV)
            }
        }
    }

    interface OnAddImageClickListener {
        fun onAddImage()
    }
}
