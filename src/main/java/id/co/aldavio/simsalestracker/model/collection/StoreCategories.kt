/*
 * Fetches the store categories from the remote API in the background and reports the result
 * through OnFetchListener. fetch creates the service, passes the user's token and IMEI, and
 * enqueues the request, so it returns before any answer. The Retrofit callback then invokes either
 * onSuccess with the category list or onError with a status code and a message. A failed HTTP
 * response keeps its own code, whereas a request that never got a response is reported as 400.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Category
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StoreCategories {

    companion object {

        @JvmStatic
        fun fetch(context: Context, listener: OnFetchListener) {

            val client = APIClient.getClient()
            val service = client!!.create(APIService::class.java)
            // The token and IMEI are read from User on every call, so a fetch made after they
            // change sends the new values.
            val call = service.getStoreCategories(User.getToken(context), User.getIMEI(context))

            call.enqueue(object : Callback<ArrayList<Category>> {

                override fun onResponse(call: Call<ArrayList<Category>>?, response: Response<ArrayList<Category>>) {
                    if (response.isSuccessful) {
                        val categories = ArrayList<Category>()
                        // The listener receives a fresh ArrayList filled from the response body
                        // rather than the body object itself.
                        categories.addAll(response.body()!!)
                        listener.onSuccess(categories)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            // An error body that is not JSON with a "message" field is reported as
                            // "Unknown error".
                            try {
                                val error = JSONObject(errorBody.string())
                                listener.onError(response.code(), error.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else listener.onError(response.code(), "Unknown error")
                    }
                }

                override fun onFailure(call: Call<ArrayList<Category>>?, t: Throwable) = listener.onError(400, t.localizedMessage ?: "Unknown error")
            })
        }
    }

    interface OnFetchListener {
        fun onSuccess(categories: ArrayList<Category>)
        fun onError(statusCode: Int, message: String)
    }
}
