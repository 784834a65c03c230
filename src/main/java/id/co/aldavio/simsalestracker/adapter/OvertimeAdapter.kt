/*
 * Shows overtime attendance records in a RecyclerView, one model_overtime row per record. Each
 * bind fills the row's description, date, time span and status label, and shows the rejection
 * reason only for rejected records. The adapter reads the caller's list directly, so changes to
 * that list appear only after the adapter is notified.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import kotlinx.android.synthetic.main.model_overtime.view.*
import org.joda.time.format.DateTimeFormat

class OvertimeAdapter(private val attendances: ArrayList<Attendance>) : RecyclerView.Adapter<OvertimeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_overtime, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return attendances.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(attendances[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(attendance: Attendance) {
            val descriptionTV = itemView.descriptionTV
            descriptionTV.text = attendance.description

            // The month is written out in full in the device's default locale, because the
            // formatter is built without a locale of its own.
            val dateTimeFormat = DateTimeFormat.forPattern("dd MMMM yyyy")
            val dateTV = itemView.dateTV
            dateTV.text = dateTimeFormat.print(attendance.dateTime)

            // Both ends use 24-hour time, so a shift from half past eight to five in the afternoon
            // reads "08:30 - 17:00".
            val timeFormat = DateTimeFormat.forPattern("HH:mm")
            val startTime = timeFormat.print(attendance.startTime)
            val endTime = timeFormat.print(attendance.endTime)
            val timeTV = itemView.timeTV
            timeTV.text = "$startTime - $endTime"

            // The label is looked up by status code in the map from Attendance; a code missing
            // from the map gives null and leaves the label blank.
            val statusMap = Attendance.approveStatusMap()
            val statusTV = itemView.statusTV
            statusTV.text = statusMap[attendance.status]

            // Status 2 means the overtime request was rejected
            if (attendance.status == Attendance.APPROVE_STATUS_REJECT) {
                val rejectLL = itemView.rejectLL
                rejectLL.visibility = View.VISIBLE

                val rejectTV = itemView.rejectTV
                rejectTV.text = attendance.rejectDescription
            } else {
                // Rows are recycled, so this block must be hidden again here; otherwise a row that
                // once showed a rejected record would keep that reason visible for a different
                // record.
                val rejectLL = itemView.rejectLL
                rejectLL.visibility = View.GONE
            }
        }
    }
}
