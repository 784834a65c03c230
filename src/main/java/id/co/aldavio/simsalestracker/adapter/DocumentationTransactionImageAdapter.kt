/*
 * Shows the image paths picked for a documentation transaction, followed by one trailing cell that
 * acts as an add-picture button. Positions below the list size load the image at that path. The
 * last position is bound with the marker string "add", which makes the holder show the button
 * layout and call OnAddImageClickListener when it is tapped.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import id.co.aldavio.simsalestracker.R

import kotlinx.android.synthetic.main.model_documentation_transaction_image.view.*

class DocumentationTransactionImageAdapter(private val imagePaths: ArrayList<String>, private val addImageClickListener: OnAddImageClickListener) : RecyclerView.Adapter<DocumentationTransactionImageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_documentation_transaction_image, parent, false)
        return ViewHolder(view)
    }

    // One extra item at the end for the "add picture" button
    override fun getItemCount(): Int {
        return imagePaths.size + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With 3 paths, positions 0–2 are images and position 3 is the add cell. Positions at or
        // beyond the size never index into imagePaths.
        if(position>=imagePaths.size) {
            holder.bind("add", addImageClickListener)
        } else {
            holder.bind(imagePaths[position], addImageClickListener)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A path equal to "add" selects the button layout, so any real path with exactly that text
         * would also be shown as the button.
         */
        fun bind(path: String, addImageClickListener: OnAddImageClickListener) {
            if(path == "add") {
                // Both views are set in both branches because holders are recycled between image
                // cells and the add cell.
                itemView.addPictureRL.visibility = View.VISIBLE
                itemView.documentationIV.visibility = View.GONE

                itemView.addPictureRL.setOnClickListener {
                    addImageClickListener.onAddImage()
                }
            } else {
                // Only addPictureRL carries a click listener, and hiding it here keeps an image
                // cell from triggering onAddImage.
                itemView.addPictureRL.visibility = View.GONE
                itemView.documentationIV.visibility = View.VISIBLE
                // The path is passed to Picasso as a string, so it must be in a form Picasso can
                // load.
                Picasso.get().load(path).into(itemView.documentationIV)
            }
        }
    }

    interface OnAddImageClickListener {
        fun onAddImage()
    }
}
