/*
 * Draws a customer's profile entries as label and value rows, one per CustomerProfile in the given
 * list. It is the nested list that each CustomerAdapter row creates for its customer.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import kotlinx.android.synthetic.main.model_customer_profile.view.*

class CustomerProfileAdapter(
    private val customerProfiles: ArrayList<CustomerProfile>
) : RecyclerView.Adapter<CustomerProfileAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, and the parent is
        // still passed so the row's layout params apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_customer_profile, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = customerProfiles.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(customerProfiles[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Both fields are overwritten on each bind, so recycled rows show only the current
         * profile's name and value.
         */
        fun bind(customerProfile: CustomerProfile) {
            itemView.labelTV.text = customerProfile.name
            itemView.valueTV.text = customerProfile.value
        }
    }
}
