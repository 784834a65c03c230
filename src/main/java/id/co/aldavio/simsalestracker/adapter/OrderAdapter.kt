/*
 * Feeds a RecyclerView from a list of Order objects. Each position is bound into an inflated
 * model_order row that shows the order number and a formatted date-time. A tap on the row hands
 * that order to the shared listener.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Order

import java.util.ArrayList

import kotlinx.android.synthetic.main.model_order.view.*

import org.joda.time.format.DateTimeFormat

class OrderAdapter(private val orders: ArrayList<Order>, private val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<OrderAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = orders[position]
        holder.bind(order, itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_order, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = orders.size

    interface OnItemClickListener {
        fun onClick(order: Order)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(order: Order, itemClickListener: OnItemClickListener) {
            itemView.noTV.text = order.no
            // Uses the same pattern as notification rows: day, full month name in the default
            // locale, year and 24-hour time.
            val formatter = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
            itemView.dateTimeTV.text = formatter.print(order.dateTime)

            // The handler is reassigned on each bind, so a recycled row never reports the order it
            // showed before.
            itemView.setOnClickListener {
                itemClickListener.onClick(order)
            }
        }
    }
}
