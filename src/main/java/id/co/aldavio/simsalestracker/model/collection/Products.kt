/*
 * Fetches the whole product catalogue from the remote API and hands it to an OnFetchListener.
 * fetch queues one authenticated request and returns. The callback turns a 2xx body into an
 * ArrayList for onSuccess. It reports any other HTTP code with the error body's "message" field,
 * or "Unknown error". A call that fails without a response goes to onError with the throwable's
 * string form.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Product
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Products {

    interface OnFetchListener{

        fun onSuccess(products: ArrayList<Product>)

        fun onError(statusCode: Int, message: String)

    }

    companion object {

        @JvmStatic
        fun fetch(context: Context, listener: OnFetchListener){
            val client = APIClient.getClient()!!
            // create builds the service proxy from the client on every call.
            val service = client.create(APIService::class.java)

            // Fetches the full product list with no paging.
            service.getProducts(User.getToken(context), User.getIMEI(context)).enqueue(object : Callback<List<Product>>{
                override fun onResponse(call: Call<List<Product>>?, response: Response<List<Product>>) {
                    if (response.isSuccessful) {
                        val products = ArrayList<Product>()
                        // addAll copies the element references, so the listener gets its own
                        // ArrayList that it may change.
                        products.addAll(response.body()!!)

                        listener.onSuccess(products)
                    } else {
                        val error = response.errorBody()
                        if (error != null) {
                            try {
                                // string() reads the error body once. A body that is not JSON, or
                                // has no "message" field, ends in the catch with "Unknown error".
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

                override fun onFailure(call: Call<List<Product>>?, t: Throwable) {
                    // Like Attendances but unlike the others, this reports t.toString(), which
                    // includes the exception class name, with the fixed code 400.
                    listener.onError(400, t.toString())
                }

            })
        }

    }
}
