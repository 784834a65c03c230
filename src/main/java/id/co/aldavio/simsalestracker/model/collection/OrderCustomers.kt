/*
 * Fetches one page of a customer's orders from the remote API and delivers it to an
 * OnFetchListener. fetch sends the request with the stored token and IMEI and returns at once.
 * Retrofit later calls onResponse or onFailure, which forward the outcome to the listener. Error
 * text comes from the JSON "message" field of the error body and falls back to "Unknown error".
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomer
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderCustomers {

    interface OnFetchListener{

        fun onSuccess(orderCustomers: ArrayList<OrderCustomer>)

        fun onError(statusCode: Int, message: String)

    }

    companion object {

        @JvmStatic
        fun fetch(context: Context, offset: Int, customerId: Int, listener: OnFetchListener){
            val client = APIClient.getClient()!!
            val service = client.create(APIService::class.java)

            // The page is chosen by offset and filtered by customerId.
            service.getOrderCustomers(User.getToken(context), User.getIMEI(context), offset, customerId).enqueue(object : Callback<List<OrderCustomer>>{
                override fun onResponse(call: Call<List<OrderCustomer>>?, response: Response<List<OrderCustomer>>) {
                    if (response.isSuccessful) {
                        val orderCustomers = ArrayList<OrderCustomer>()
                        orderCustomers.addAll(response.body()!!)

                        listener.onSuccess(orderCustomers)
                    } else {
                        val error = response.errorBody()
                        if (error != null) {
                            try {
                                // string() reads the error body. JSONObject or getString throws
                                // when the body is not JSON or lacks "message", which sends
                                // control to the catch below.
                                val jsonObject = JSONObject(error.string())
                                listener.onError(response.code(), jsonObject.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        }
                        else
                            listener.onError(response.code(), "Unknown error")
                    }
                }

                override fun onFailure(call: Call<List<OrderCustomer>>?, t: Throwable) {
                    // onFailure covers calls that never got an HTTP response, such as network
                    // errors. 400 is a fixed code, not a server status.
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }

    }

}
