/*
 * Models an order as Gson-mapped fields: id, total price, number, timestamp, image strings and
 * OrderDetail lines. submit is open and does nothing here, so subclasses supply the sending. The
 * two listener interfaces report either success or a failure carried as a status code with a
 * message.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import org.joda.time.DateTime

open class Order {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("total_price")
    var totalPrice: Int = 0

    @SerializedName("no")
    var no: String = ""

    @SerializedName("date_time")
    var dateTime: DateTime = DateTime()

    @SerializedName("images")
    var images: ArrayList<String> = ArrayList<String>()

    @SerializedName("details")
    var details: ArrayList<OrderDetail> = ArrayList<OrderDetail>()

    interface OnSubmitListener {
        fun onSuccess()

        fun onError(statusCode: Int, message: String)
    }

    interface OnFetchListener {
        fun onSuccess(order: Order)

        fun onError(statusCode: Int, message: String)
    }

    /**
     * The base version ignores its arguments and never calls the listener.
     */
    open fun submit(context: Context, id: Int, listener: OnSubmitListener) {}

    companion object {
        const val PICTURE_DIMENSION_WIDTH = 150
        const val PICTURE_DIMENSION_HEIGHT = 150
    }
}
