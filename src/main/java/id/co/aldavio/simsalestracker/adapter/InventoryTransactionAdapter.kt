/*
 * Lists inventory transactions in a RecyclerView, each row showing the transaction number and its
 * formatted date and time. The caller passes the list and an OnItemClickListener. Each time a row
 * is bound, its holder writes the fields and sends taps on that row back to the listener with the
 * transaction shown there.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.InventoryTransaction

import kotlinx.android.synthetic.main.model_inventory_transaction.view.*

import org.joda.time.format.DateTimeFormat

class InventoryTransactionAdapter(private val inventoryTransactions: ArrayList<InventoryTransaction>, private val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<InventoryTransactionAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(inventoryTransactions[position], itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_inventory_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return inventoryTransactions.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(inventoryTransaction: InventoryTransaction, itemClickListener: OnItemClickListener) {
            // The transaction number is shown as it is, with no formatting.
            itemView.noTV.text = inventoryTransaction.no
            // The pattern gives a two-digit day, the full month name in the default locale, a
            // four-digit year and 24-hour hours and minutes.
            val formatter = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
            itemView.dateTimeTV.text = formatter.print(inventoryTransaction.dateTime)

            // The listener is set again on every bind, so recycled rows always report the
            // transaction currently bound.
            itemView.setOnClickListener {
                itemClickListener.onClick(inventoryTransaction)
            }
        }
    }

    interface OnItemClickListener {
        fun onClick(inventoryTransaction: InventoryTransaction)
    }
}
