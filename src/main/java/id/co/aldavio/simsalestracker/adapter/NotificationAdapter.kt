/*
 * Feeds a RecyclerView from a list of Notification objects. onCreateViewHolder inflates a
 * model_notification row, and onBindViewHolder passes the item at each position, with the one
 * shared listener, to ViewHolder.bind. bind fills in the title, message and formatted date-time,
 * and sets the row's click handler. Received notifications are drawn bold; all others use the
 * default typeface.
 */
package id.co.aldavio.simsalestracker.adapter

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Notification

import java.util.ArrayList

import kotlinx.android.synthetic.main.model_notification.view.*

import org.joda.time.format.DateTimeFormat

class NotificationAdapter(private val notifications: ArrayList<Notification>, private val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_notification, parent, false)
        return ViewHolder(view)
    }

    /**
     * Counts the caller's list directly, so rows only reflect changes to it once the adapter is
     * notified.
     */
    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = notifications[position]
        holder.bind(notification, itemClickListener)
    }

    interface OnItemClickListener {
        fun onClick(notification: Notification)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(notification: Notification, itemClickListener: OnItemClickListener) {
            itemView.titleTV.text = notification.title
            itemView.messageTV.text = notification.message
            // Prints the day, the full month name, a four-digit year and 24-hour time; Joda takes
            // the month name from the default locale.
            val formatter = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
            itemView.dateTimeTV.text = formatter.print(notification.dateTime)
            // Both branches set all three typefaces because row views are recycled; without the
            // reset, a row reused from a received notification would stay bold.
            if (notification.status == Notification.STATUS_RECEIVED) {
                itemView.titleTV.typeface = Typeface.DEFAULT_BOLD
                itemView.messageTV.typeface = Typeface.DEFAULT_BOLD
                itemView.dateTimeTV.typeface = Typeface.DEFAULT_BOLD
            } else {
                itemView.titleTV.typeface = Typeface.DEFAULT
                itemView.messageTV.typeface = Typeface.DEFAULT
                itemView.dateTimeTV.typeface = Typeface.DEFAULT
            }

            // The handler is replaced on every bind, so a click on a recycled row reports the
            // notification bound to it now.
            itemView.setOnClickListener {
                itemClickListener.onClick(notification)
            }
        }
    }
}
