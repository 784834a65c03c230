/*
 * Lists competitor transactions in a RecyclerView, one row per transaction, showing its number and
 * formatted date-time. Each row reports taps to the given listener. onCreateViewHolder inflates
 * the row layout and onBindViewHolder passes the transaction and listener to ViewHolder.bind,
 * which fills the text and attaches the click handler.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransaction

import java.util.ArrayList

import org.joda.time.format.DateTimeFormat

class CompetitorTransactionAdapter(private val competitorTransactions: ArrayList<CompetitorTransaction>, private val itemClickListener: OnItemClickListener): RecyclerView.Adapter<CompetitorTransactionAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_competitor_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return competitorTransactions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(competitorTransactions[position], itemClickListener)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(
            competitorTransaction: CompetitorTransaction,
            itemClickListener: OnItemClickListener
        ) {
            itemView.findViewById<TextView>(R.id.noTV).text = competitorTransaction.no
            // Prints a two-digit day, the full month name, a four-digit year and a 24-hour time. A
            // new formatter is built on each bind.
            val formatter = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
            itemView.findViewById<TextView>(R.id.dateTimeTV).text = formatter.print(competitorTransaction.dateTime)
            // The whole row is clickable. Because the handler is replaced on every bind, a
            // recycled row reports the transaction it currently shows.
            itemView.setOnClickListener {
                itemClickListener.onClick(competitorTransaction)
            }
        }
    }

    /**
     * Callback receiving the transaction whose row was tapped.
     */
    interface OnItemClickListener {
        fun onClick(competitorTransaction: CompetitorTransaction)
    }

}
