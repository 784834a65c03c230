/*
 * Shows one cell per image path plus a trailing cell that acts as an "add picture" button.
 * onBindViewHolder passes either the real path or the marker string "add" to ViewHolder.bind,
 * which switches between the two views. A click on the add cell reports the adapter's
 * competitorTransactionDetailId to the OnAddImageClickListener.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import id.co.aldavio.simsalestracker.R
import kotlinx.android.synthetic.main.model_competitor_transaction_detail_image.view.*

class CompetitorTransactionDetailImageAdapter(private val imagePaths: ArrayList<String>, private val competitorTransactionDetailId: Int, private val addImageClickListener: CompetitorTransactionDetailImageAdapter.OnAddImageClickListener) : RecyclerView.Adapter<CompetitorTransactionDetailImageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompetitorTransactionDetailImageAdapter.ViewHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.model_competitor_transaction_detail_image, parent, false)
        return CompetitorTransactionDetailImageAdapter.ViewHolder(cellForRow)
    }

    // One extra cell at the end for the "add picture" button
    override fun getItemCount(): Int {
        return imagePaths.count() + 1
    }

    override fun onBindViewHolder(holder: CompetitorTransactionDetailImageAdapter.ViewHolder, position: Int) {
        // Only the position equal to imagePaths.count() reaches this branch; for example, with 2
        // paths, positions 0 and 1 show images and position 2 is the add cell.
        if (position >= imagePaths.count()) {
            holder.bind("add", competitorTransactionDetailId, addImageClickListener)
        } else {
            val path = imagePaths[position]
            holder.bind(path, competitorTransactionDetailId, addImageClickListener)
        }
    }

    interface OnAddImageClickListener {
        fun onAddImage(competitorTransactionDetailId: Int)
    }

    class ViewHolder : RecyclerView.ViewHolder {

        constructor(view: View) : super(view)

        fun bind(path: String, competitorTransactionDetailId: Int, addImageClickListener: OnAddImageClickListener) {
            // Both branches set the visibility of both views because holders are recycled, so an
            // image cell reused as the add cell must hide its image, and the reverse.
            if (path == "add") {
                itemView.addPictureRL.visibility = View.VISIBLE
                itemView.inventoryIV.visibility = View.GONE

                itemView.addPictureRL.setOnClickListener(View.OnClickListener {
                    addImageClickListener.onAddImage(competitorTransactionDetailId)
                })
            } else {
                itemView.addPictureRL.visibility = View.GONE
                itemView.inventoryIV.visibility = View.VISIBLE
                // Picasso loads the path into the image view and does not block the bind.
                val imageCreator = Picasso.get().load(path)

                imageCreator.into(itemView.inventoryIV)
            }
        }
    }
}
