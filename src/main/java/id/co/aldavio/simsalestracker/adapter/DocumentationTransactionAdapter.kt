/*
 * Lists documentation transactions in a RecyclerView, each row showing the transaction's category
 * name and its formatted date and time. The caller passes the list and an OnItemClickListener.
 * Each time a row is bound, its holder fills the text views and sends taps on that row back to the
 * listener with the transaction shown there.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.DocumentationTransaction

import kotlinx.android.synthetic.main.model_documentation_transaction.view.*

import org.joda.time.format.DateTimeFormat

class DocumentationTransactionAdapter(private val documentationTransactions: ArrayList<DocumentationTransaction>, private val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<DocumentationTransactionAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(documentationTransactions[position], itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_documentation_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return documentationTransactions.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(documentationTransaction: DocumentationTransaction, itemClickListener: OnItemClickListener) {
            itemView.categoryTV.text = documentationTransaction.category.name
            // The pattern gives a two-digit day, the full month name (in the default locale, since
            // no locale is set), a four-digit year and 24-hour hours and minutes.
            val formatter = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
            itemView.dateTimeTV.text = formatter.print(documentationTransaction.dateTime)

            // The click listener is replaced on every bind, so a recycled row reports the
            // transaction it currently shows, not an earlier one.
            itemView.setOnClickListener {
                itemClickListener.onClick(documentationTransaction)
            }
        }
    }

    /**
     * Implemented by the screen that owns the list, which receives the tapped transaction.
     */
    interface OnItemClickListener {
        fun onClick(documentationTransaction: DocumentationTransaction)
    }
}
