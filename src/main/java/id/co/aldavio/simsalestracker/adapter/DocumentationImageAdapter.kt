/*
 * Displays documentation images in a RecyclerView, one image per row, with each image fetched from
 * its URL. onCreateViewHolder inflates the row layout, and onBindViewHolder hands the image at
 * that position to its holder, which loads it into the row's ImageView.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.DocumentationImage

import kotlinx.android.synthetic.main.model_documentation_image.view.*

class DocumentationImageAdapter(private val documentationImages: ArrayList<DocumentationImage>) : RecyclerView.Adapter<DocumentationImageAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(documentationImage: DocumentationImage) {
            // Picasso loads the image asynchronously and shows the launcher icon until it arrives.
            // When a holder is recycled, the same ImageView receives the new request.
            Picasso.get().load(documentationImage.url).placeholder(R.mipmap.ic_launcher).into(itemView.imageIV)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentationImageAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passing parent with attachToRoot false applies the parent's layout params and leaves
        // attaching the row to the RecyclerView.
        val view = inflater.inflate(R.layout.model_documentation_image, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return documentationImages.size
    }

    override fun onBindViewHolder(holder: DocumentationImageAdapter.ViewHolder, position: Int) {
        holder.bind(documentationImages[position])
    }
}
