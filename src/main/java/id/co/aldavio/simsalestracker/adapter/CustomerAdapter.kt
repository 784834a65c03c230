/*
 * Lists customers. Each row shows who registered the customer and a nested list of that customer's
 * profile entries, drawn by CustomerProfileAdapter. Tapping a row's order icon passes that row's
 * Customer to the OnOrderClickListener given by the caller.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Customer
import kotlinx.android.synthetic.main.model_customer.view.*

class CustomerAdapter(
    private val customers: ArrayList<Customer>,
    private val orderClickListener: OnOrderClickListener
) : RecyclerView.Adapter<CustomerAdapter.ViewHolder>() {

    interface OnOrderClickListener {
        fun onClick(customer: Customer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_customer, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = customers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(customers[position], orderClickListener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(customer: Customer, orderClickListener: OnOrderClickListener) {
            itemView.usernameTV.text = "Registered by : ${ customer.username }"

            // A new CustomerProfileAdapter and LinearLayoutManager are made on each bind, so a
            // recycled row never keeps the previous customer's profiles.
            itemView.customerRV.adapter = CustomerProfileAdapter(customer.profiles)
            itemView.customerRV.layoutManager = LinearLayoutManager(itemView.context)

            // The listener is replaced on each bind, so its closure holds the customer now bound
            // to the row, not one from an earlier use of it.
            itemView.orderIV.setOnClickListener {
                orderClickListener.onClick(customer)
            }
        }
    }
}
