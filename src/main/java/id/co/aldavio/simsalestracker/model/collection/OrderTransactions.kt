/*
 * Loads one page of order transactions for an assignment from the remote API and passes them to a
 * listener. fetch only queues the call, and results arrive later in the anonymous Callback.
 * Callers must therefore act on the data from the listener, not after fetch returns. A 2xx
 * response becomes an ArrayList for onSuccess. A non-2xx response is reported with its HTTP code
 * and the server's "message" field, or "Unknown error". A failed call is reported with code 400.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.OrderTransaction
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderTransactions {

    interface OnFetchListener{

        fun onSuccess(orderTransactions: ArrayList<OrderTransaction>)

        fun onError(statusCode: Int, message: String)

    }

    companion object {

        @JvmStatic
        fun fetch(context: Context, offset: Int, assignmentId: Int, listener: OnFetchListener){
            // If getClient() returns null, this line throws before anything is queued.
            val client = APIClient.getClient()!!
            val service = client.create(APIService::class.java)

            // Asks for the page at offset for one assignment.
            service.getOrderTransactions(User.getToken(context), User.getIMEI(context), offset, assignmentId)
                    .enqueue(object :Callback<List<OrderTransaction>>{
                        override fun onResponse(call: Call<List<OrderTransaction>>?, response: Response<List<OrderTransaction>>) {
                            if (response.isSuccessful){
                                val orderTransactions = ArrayList<OrderTransaction>()
                                orderTransactions.addAll(response.body()!!)
                                listener.onSuccess(orderTransactions)
                            }
                            else {
                                val errorBody = response.errorBody()
                                if (errorBody != null){
                                    // An error body that is not JSON with a "message" field is reported as
                                    // "Unknown error".
                                    try {
                                        val jsonObj = JSONObject(errorBody.string())
                                        listener.onError(response.code(), jsonObj.getString("message"))
                                    } catch (e: Exception) {
                                        listener.onError(response.code(), "Unknown error")
                                    }
                                }
                                else
                                    listener.onError(response.code(), "Unknown error")
                            }
                        }

                        override fun onFailure(call: Call<List<OrderTransaction>>?, t: Throwable) {
                            // Failures without a localized message fall back to "Unknown error".
                            // The 400 is not a server status.
                            listener.onError(400, t.localizedMessage ?: "Unknown error")
                        }
                    })
        }

    }
}
