/*
 * Lists shortcut menu entries, loading each entry's icon resource into the row image with Picasso.
 * A tap on a row goes to that entry's click listener, together with the row's context.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.ShortcutMenu
import kotlinx.android.synthetic.main.model_main.view.*

class MainAdapter (private val shortcutMenus: ArrayList<ShortcutMenu>) : RecyclerView.Adapter<MainAdapter.ViewHolder>() {

    override fun getItemCount(): Int = shortcutMenus.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.model_main, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val shortcutMenu = shortcutMenus[position]

        holder.bind(shortcutMenu)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        fun bind(shortcutMenu: ShortcutMenu){
            Picasso.get()
                .load(shortcutMenu.iconResource)
                .into(itemView.mainIV)

            // The listener is read when the row is tapped, not when it binds, and it must be
            // non-null then or the not-null assertion throws.
            itemView.setOnClickListener { shortcutMenu.clickListener!!.onClick(itemView.context) }
        }

    }

}
