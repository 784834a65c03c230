/*
 * Lists attendance records under a single header row. The row count is the list size plus one.
 * Position 0 uses the header layout, and each later position p shows attendances[p - 1]. Check-in
 * records show a start time and an optional end time; every other type shows its label from
 * Attendance.typeMap in both time columns.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Attendance

import java.util.ArrayList

import org.joda.time.format.DateTimeFormat

class AttendanceAdapter(attendances : ArrayList<Attendance>) : RecyclerView.Adapter<AttendanceAdapter.ViewHolder>() {

    private val attendances = attendances

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_RESULT = 1
    }

    override fun getItemCount(): Int {
        // An empty list still yields one row, the header. With 3 records there are 4 rows, and
        // position 3 binds attendances[2].
        return attendances.size+1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position 0 is the header row
        if (position >0){
            holder.bind(attendances.get(position-1))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType comes from getItemViewType, so only position 0 inflates the header layout.
        if (viewType == TYPE_HEADER){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.model_attendance_header, parent, false)
            return ViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_attendance, parent, false)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0){
            return TYPE_HEADER
        }
        return TYPE_RESULT
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)

        fun bind(attendance:Attendance){
            val map = Attendance.typeMap()
            // Date is printed as a two-digit day, the full month name and a four-digit year.
            val formatter = DateTimeFormat.forPattern("dd MMMM yyyy")
            itemView.findViewById<TextView>(R.id.dateTV).text = formatter.print(attendance.dateTime)
            if (attendance.type==Attendance.TYPE_CHECK_IN){
                // Shadows the date formatter above with an hours:minutes pattern for the time
                // columns.
                val formatter = DateTimeFormat.forPattern("HH:mm")
                itemView.findViewById<TextView>(R.id.startTimeTV).text = formatter.print(attendance.startTime)
                if (attendance.endTime != null){
                    itemView.findViewById<TextView>(R.id.endTimeTV).text = formatter.print(attendance.endTime)
                } else {
                    // Cleared explicitly so a recycled row does not keep the previous record's end
                    // time.
                    itemView.findViewById<TextView>(R.id.endTimeTV).text = ""
                }
            } else {
                // Non-check-in rows put the same type label in both the start and end columns.
                itemView.findViewById<TextView>(R.id.startTimeTV).text = map.get(attendance.type)
                itemView.findViewById<TextView>(R.id.endTimeTV).text = map.get(attendance.type)
            }
        }
    }
}
