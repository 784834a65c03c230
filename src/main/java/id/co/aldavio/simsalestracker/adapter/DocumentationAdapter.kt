/*
 * Shows a list of documentation entries, each with its title, username and a formatted date-time,
 * and passes the tapped entry to OnItemClickListener. onBindViewHolder gives bind one entry plus
 * the listener, and bind fills the texts and sets a new click listener on the whole row.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Documentation
import org.joda.time.format.DateTimeFormat

/**
 * Adapter for the list of [Documentation] items
 */
class DocumentationAdapter(private val documentations: ArrayList<Documentation>,
                           private val itemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<DocumentationAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(documentations[position], itemClickListener)
    }

    override fun getItemCount(): Int = documentations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.model_documentation, parent, false))
    }

    /**
     * [RecyclerView.ViewHolder] of adapter
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Function to bind model to [View]
         */
        fun bind (documentation: Documentation, itemClickListener: OnItemClickListener) {

            itemView.findViewById<TextView>(R.id.titleTV).text = documentation.title

            itemView.findViewById<TextView>(R.id.usernameTV).text = documentation.username

            // dateTime is printed as day, full month name, year and 24-hour time, so 14:05 stays
            // 14:05 rather than 2:05.
            itemView.findViewById<TextView>(R.id.dateTimeTV).text =
                DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
                        .print(documentation.dateTime)

            // The listener is replaced on every bind, so a recycled row reports the entry it now
            // shows, not an earlier one.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    itemClickListener.onClick(documentation)
                }
            })
        }
    }
    /**
     * Receives the whole tapped Documentation object rather than its position in the list.
     */
    interface OnItemClickListener {

        /**
         * OnClick function
         */
        fun onClick (documentation: Documentation)
    }
}
