/*
 * Shows store menu entries as icon-only rows in a RecyclerView and reports the id of a tapped
 * entry through OnItemClickListener. The caller supplies both the list and the listener. Each bind
 * loads the icon with Picasso and makes the whole row the click target.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.StoreMenu
import kotlinx.android.synthetic.main.model_store_menu.view.*

class StoreMenuAdapter(private val storeMenus: ArrayList<StoreMenu>, private val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<StoreMenuAdapter.ViewHolder>() {

    interface OnItemClickListener {
        /**
         * Receives only the menu id, so the caller must map each id to its own action.
         */
        fun onClick(menuId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_store_menu, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return storeMenus.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(storeMenus[position], itemClickListener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(storeMenu: StoreMenu, itemClickListener: OnItemClickListener) {
            val storeIV = itemView.storeIV
            // Only the icon is filled in; the row gets no text.
            Picasso.get().load(storeMenu.iconResource).into(storeIV)

            // This listener is set again on every bind, so a recycled row reports the id of the
            // entry it now shows.
            itemView.setOnClickListener {
                itemClickListener.onClick(storeMenu.id)
            }
        }
    }
}
