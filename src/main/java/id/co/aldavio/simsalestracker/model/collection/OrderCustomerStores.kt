/*
 * Fetches one page of orders for a customer store from the remote API and hands the result to a
 * listener. fetch builds the service from the client and sends the request asynchronously. The
 * callback reports either the whole list through onSuccess or a status code and message through
 * onError. Server errors keep their HTTP code and the server's "message" text when it is present.
 * Transport failures are reported with code 400.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomerStore
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderCustomerStores {

    interface OnFetchListener{

        fun onSuccess(orderCustomerStores: ArrayList<OrderCustomerStore>)

        fun onError(statusCode: Int, message: String)

    }

    companion object {

        @JvmStatic
        fun fetch(context: Context, offset: Int, customerStoreId: Int, listener: OnFetchListener){
            // A null client throws here, before any request is sent.
            val client = APIClient.getClient()!!
            val service = client.create(APIService::class.java)

            // Token and IMEI are read from stored user data on each call.
            service.getOrderCustomerStores(User.getToken(context), User.getIMEI(context), offset, customerStoreId).enqueue(object : Callback<List<OrderCustomerStore>>{
                override fun onResponse(call: Call<List<OrderCustomerStore>>?, response: Response<List<OrderCustomerStore>>) {
                    // isSuccessful covers HTTP 200 to 299; any other code goes to the error
                    // branch.
                    if (response.isSuccessful) {
                        val orderCustomerStores = ArrayList<OrderCustomerStore>()
                        // The body is copied into a new ArrayList because the listener takes an
                        // ArrayList, not the List that the service returns.
                        orderCustomerStores.addAll(response.body()!!)

                        listener.onSuccess(orderCustomerStores)
                    } else {
                        val error = response.errorBody()
                        if (error != null) {
                            // An error body that is not JSON with a "message" field is reported as
                            // "Unknown error".
                            try {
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

                override fun onFailure(call: Call<List<OrderCustomerStore>>?, t: Throwable) {
                    // Code 400 is fixed here and does not come from a server. A null message
                    // becomes "Unknown error".
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }

    }

}
