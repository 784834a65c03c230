/*
 * Lists stores in a RecyclerView, one model_store row each, and reports taps on a row's assign
 * button through OnAssignClickListener. The caller gives the listener once to the adapter, and
 * each bind passes it to the holder along with the store for that position.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Store
import kotlinx.android.synthetic.main.model_store.view.*

class StoreAdapter(private val stores: ArrayList<Store>, private val assignClickListener: OnAssignClickListener) : RecyclerView.Adapter<StoreAdapter.ViewHolder>() {

    // Called with the store whose assign button was tapped; tapping the rest of the row does not
    // trigger it.
    interface OnAssignClickListener {
        fun onClick(store: Store)
    }

    override fun getItemCount(): Int {
        return stores.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(stores[position], assignClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_store, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(store: Store, assignClickListener: OnAssignClickListener) {
            val storeIV = itemView.storeIV
            // Picasso fetches the image in the background and fills storeIV when it arrives, so
            // binding does not wait on the network.
            Picasso.get().load(store.imageUrl).into(storeIV)

            val nameTV = itemView.nameTV
            nameTV.text = store.name

            val categoryTV = itemView.categoryTV
            categoryTV.text = store.category

            val addressTV = itemView.addressTV
            addressTV.text = store.address

            val assignButton = itemView.assignButton
            // Each bind replaces the listener from the row's previous use, so a recycled row
            // reports the store it currently shows.
            assignButton.setOnClickListener {
                assignClickListener.onClick(store)
            }
        }
    }
}
