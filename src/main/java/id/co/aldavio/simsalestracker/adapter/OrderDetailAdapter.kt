/*
 * Shows an editable list of order lines, one row per OrderDetail, each with a product spinner, box
 * and unit quantity fields, a discount field and price labels. Each edit writes the new value
 * straight into that row's OrderDetail, calls countPrice on it, and redraws the price and nett
 * price labels from the result. It then passes the same object to valueUpdatedListener. The delete
 * button reports only the row position to deleteItemListener.
 */
package id.co.aldavio.simsalestracker.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.OrderDetail
import id.co.aldavio.simsalestracker.model.singleton.Product
import kotlinx.android.synthetic.main.model_order_detail.view.*
import java.text.DecimalFormat

/**
 * Both lists are the caller's own, held by reference. Rows index orderDetails by position, and
 * every row's spinner offers the whole products list.
 */
class OrderDetailAdapter(private val orderDetails: ArrayList<OrderDetail>,
                         private val products: ArrayList<Product>,
                         private val valueUpdatedListener: OnValueUpdatedListener,
                         private val deleteItemListener: OnDeleteItemListener)
    : RecyclerView.Adapter<OrderDetailAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(orderDetails[position], products, valueUpdatedListener, deleteItemListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_order_detail,
                parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return orderDetails.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bind(orderDetail: OrderDetail, products: ArrayList<Product>,
                 valueUpdatedListener: OnValueUpdatedListener,
                 deleteItemListener: OnDeleteItemListener) {

            // One formatter per bind, shared by this row's spinner listener and all three focus
            // listeners.
            val formater = DecimalFormat()
            // adapterPosition + 1 gives a 1-based row number, so position 0 shows "1".
            itemView.noTV.text = (adapterPosition+1).toString()

            val adapter = ProductAdapter(itemView.context,
                    android.R.layout.simple_dropdown_item_1line, products)

            // The listener is attached before the adapter and setSelection below, so selections
            // made from code also reach it. Each one replaces orderDetail.product with the chosen
            // product, recomputes the prices and notifies valueUpdatedListener.
            itemView.productSpinner.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener{
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                                    position: Int, id: Long) {
                            orderDetail.product = products[position]
                            orderDetail.countPrice()
                            itemView.priceTV.text = "IDR "+formater.format(orderDetail.price)
                            itemView.nettPriceTV.text = "IDR "+
                                    formater.format(orderDetail.nettPrice)
                            valueUpdatedListener.onUpdated(orderDetail)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                    }

            itemView.productSpinner.adapter = adapter

            // Select after setting the adapter, which resets the selection to the first item
            for (i in products.indices) {
                // Products are matched by id, and the loop stops at the first match. If nothing
                // matches, no selection is made: the spinner stays on the first item, and the
                // listener assigns that product.
                if (orderDetail.product.id == products[i].id) {
                    itemView.productSpinner.setSelection(i)
                    break
                }
            }

            // A zero or negative quantity shows as an empty field rather than "0".
            if (orderDetail.boxQty > 0) {
                itemView.boxQtyET.setText(orderDetail.boxQty.toString())
            } else {
                itemView.boxQtyET.setText("")
            }

            // The typed value reaches orderDetail only when the field loses focus. Text still
            // being edited is not yet part of the order.
            itemView.boxQtyET.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    var value = 0
                    try {
                        // Empty or non-numeric text throws here. The error is logged and value
                        // stays 0, so clearing the field sets boxQty to 0.
                        value = Integer.parseInt(itemView.boxQtyET.text.toString())
                    } catch (e: Exception) {
                        Log.e("Box conversion error", e.toString())
                    }
                    orderDetail.boxQty = value
                    orderDetail.countPrice()
                    itemView.priceTV.text = "IDR "+formater.format(orderDetail.price)
                    itemView.nettPriceTV.text = "IDR "+
                            formater.format(orderDetail.nettPrice)
                    valueUpdatedListener.onUpdated(orderDetail)
                }
            }

            if (orderDetail.unitQty > 0) {
                itemView.unitQtyET.setText(orderDetail.unitQty.toString())
            } else {
                itemView.unitQtyET.setText("")
            }

            itemView.unitQtyET.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    var value = 0
                    try {
                        // The same fallback applies: unparsable text stores unitQty as 0.
                        value = Integer.parseInt(itemView.unitQtyET.text.toString())
                    } catch (e: Exception) {
                        Log.e("Unit conversion error", e.toString())
                    }
                    orderDetail.unitQty = value
                    orderDetail.countPrice()
                    itemView.priceTV.text = "IDR "+formater.format(orderDetail.price)
                    itemView.nettPriceTV.text = "IDR "+
                            formater.format(orderDetail.nettPrice)
                    valueUpdatedListener.onUpdated(orderDetail)
                }
            }

            // On bind, the labels show the stored price and nettPrice as they are, without calling
            // countPrice.
            itemView.priceTV.text = "IDR "+formater.format(orderDetail.price)

            if (orderDetail.discount > 0) {
                itemView.discountET.setText(orderDetail.discount.toString())
            } else {
                itemView.discountET.setText("")
            }

            itemView.discountET.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {

                    var value = 0
                    try {
                        // Unparsable or empty text stores a discount of 0.
                        value = Integer.parseInt(itemView.discountET.text.toString())
                    } catch (e: Exception) {
                        Log.e("Discount conv error", e.toString())
                    }
                    orderDetail.discount = value
                    orderDetail.countPrice()
                    itemView.priceTV.text = "IDR "+formater.format(orderDetail.price)
                    itemView.nettPriceTV.text = "IDR "+
                            formater.format(orderDetail.nettPrice)
                    valueUpdatedListener.onUpdated(orderDetail)
                }
            }

            itemView.nettPriceTV.text = "IDR "+formater.format(orderDetail.nettPrice)

            itemView.deleteButton.setOnClickListener {
                // adapterPosition is read at click time, so it reflects any moves since bind.
                // RecyclerView gives NO_POSITION (-1) while the row is being removed.
                deleteItemListener.onDeleted(adapterPosition)
            }

        }
    }

    /**
     * Receives the same OrderDetail instance held in orderDetails, already changed and repriced.
     */
    interface OnValueUpdatedListener {
        fun onUpdated(orderDetail: OrderDetail)
    }

    interface OnDeleteItemListener {
        fun onDeleted(position: Int)
    }
}
