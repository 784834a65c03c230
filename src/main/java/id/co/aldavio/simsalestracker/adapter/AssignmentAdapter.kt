/*
 * Shows each Assignment as a row built from model_assignment, with store name, a four-line
 * address, a status label, the distance, and either a check-in icon or a clickable row. One Job is
 * created per adapter, and its configuration is loaded from preferences once in init. Every bind
 * then reads that shared configuration to choose the status label and whether check-in is offered.
 * Taps go to one of two caller-supplied listeners: the check-in icon reports to
 * signInClickListener, and the row itself reports to itemClickListener.
 */
package id.co.aldavio.simsalestracker.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Assignment
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.JobConfiguration

import java.util.ArrayList

class AssignmentAdapter(context:Context, assignments:ArrayList<Assignment>, itemClickListener : OnItemClickListener, signInClickListener: OnSignInClickListener) : RecyclerView.Adapter<AssignmentAdapter.ViewHolder>() {

    /**
     * Shared by all rows; its configuration is only read in init, so preference changes made later
     * are not seen by this adapter.
     */
    private val job = Job()
    /**
     * Kept as the same list passed in, so getItemCount and onBindViewHolder always read its
     * current contents.
     */
    private val assignments = assignments
    private val itemClickListener = itemClickListener
    private val signInClickListener = signInClickListener
    init {
        job.configuration.loadPref(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_assignment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return assignments.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(assignments.get(position), job, itemClickListener, signInClickListener)
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)

        fun bind(assignment:Assignment, job:Job, itemClickListener: OnItemClickListener, signInClickListener: OnSignInClickListener) {
            // Becomes true only for attendanceStatus 0 when check-in by geolocation or by picture
            // is set to CONFIG_YES.
            var isSignInVisible = false
            val nameTV = itemView.findViewById<TextView>(R.id.nameTV)
            nameTV.text = assignment.storeName

            // Joins street, "sub-district, district", "city, province" and postal code with the
            // platform line separator, so the address always spans four lines.
            val address = "${assignment.storeAddress}${System.getProperty("line.separator")}${assignment.storeSubDistrict}, ${assignment.storeDistrict}${System.getProperty("line.separator")}${assignment.storeCity}, ${assignment.storeProvince}${System.getProperty("line.separator")}${assignment.storePostalCode}"
            val addressTV = itemView.findViewById<TextView>(R.id.addressTV)
            addressTV.text = address

            // Any status other than 0, 1 or 2 stays "Ready", and so does a matching status whose
            // check-in or check-out options are not CONFIG_YES. For example, status 2 with neither
            // check-out geolocation nor picture enabled shows "Ready", not "Checked Out".
            var storeStatus = "Ready"
            if (assignment.attendanceStatus == 0){
                if (job.configuration.attendanceStoreInGeolocation==JobConfiguration.CONFIG_YES || job.configuration.attendanceStoreInPicture==JobConfiguration.CONFIG_YES){
                    storeStatus = "Not Check In"
                    isSignInVisible = true
                }
            } else if(assignment.attendanceStatus == 1){
                if (job.configuration.attendanceStoreOutGeolocation==JobConfiguration.CONFIG_YES || job.configuration.attendanceStoreOutPicture==JobConfiguration.CONFIG_YES){
                    storeStatus = "Ready - Not Check Out"
                }
            } else if(assignment.attendanceStatus == 2){
                if (job.configuration.attendanceStoreOutGeolocation==JobConfiguration.CONFIG_YES || job.configuration.attendanceStoreOutPicture==JobConfiguration.CONFIG_YES){
                    storeStatus = "Checked Out"
                }
            }

            val statusTV = itemView.findViewById<TextView>(R.id.statusTV)
            statusTV.text = storeStatus

            val distanceTV = itemView.findViewById<TextView>(R.id.distanceTV)
            distanceTV.text = assignment.distance

            // Rows are recycled, so both branches set the icon's visibility and the row listener;
            // otherwise a reused row could keep the previous assignment's icon or click target.
            if (isSignInVisible){
                itemView.findViewById<ImageView>(R.id.checkInIV).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.checkInIV).setOnClickListener({
                    signInClickListener.onClick(assignment)
                })
                // Replaces any earlier row listener with one that does nothing, so while check-in
                // is pending only the icon reacts.
                itemView.setOnClickListener({})
            } else {
                itemView.findViewById<ImageView>(R.id.checkInIV).visibility = View.GONE
                itemView.setOnClickListener({
                    itemClickListener.onClick(assignment)
                })
            }


        }
    }

    /**
     * Both interfaces have the same signature; keeping them separate lets the caller tell a row
     * tap from a check-in tap.
     */
    interface OnItemClickListener{
        fun onClick(assignment: Assignment)
    }

    interface OnSignInClickListener{
        fun onClick(assignment: Assignment)
    }

}
