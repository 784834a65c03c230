/*
 * Loads one page of stores from the remote API and passes the result to a listener the caller
 * supplies. fetch builds a service from APIClient and sends the user's token and IMEI, read from
 * User, with the offset and filter. The call is enqueued, so fetch returns at once and the outcome
 * arrives later through the listener. A successful response yields a new list copied from the
 * body, and each failure path yields a status code with a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Store
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Stores {
    /**
     * Receives the outcome of fetch: onError gets the HTTP status code and the server's message,
     * or "Unknown error" when none can be read.
     */
    interface OnFetchListener {
        fun onSuccess(stores: ArrayList<Store>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        /**
         *
         * Fetch stores
         *
         * @param context       Context Object
         * @param offset        Integer
         * @param filter        String
         */
        @JvmStatic
        fun fetch(context: Context, offset: Int, filter: String, listener: OnFetchListener) {

            val service = APIClient.getClient()!!.create(APIService::class.java)

            service.getStores(User.getToken(context), User.getIMEI(context), offset, filter).enqueue(
                object : Callback<ArrayList<Store>> {

                    // Only a 2xx code counts as success; any other code, such as 404, goes to the
                    // error branch.
                    override fun onResponse(call: Call<ArrayList<Store>>?, response: Response<ArrayList<Store>>) {

                        if (response.isSuccessful) {
                            var stores = ArrayList<Store>()

                            stores.addAll(response.body()!!)

                            listener.onSuccess(stores)

                        }
                        else {
                            val errorBody = response.errorBody()

                            if (errorBody != null) {
                                // The body can be read only once, so it is parsed a single time; one that
                                // is not JSON with a "message" key is reported as "Unknown error".
                                try {
                                    val jObjError = JSONObject(errorBody.string())

                                    listener.onError(response.code(), jObjError.getString("message"))
                                } catch (e: Exception) {
                                    listener.onError(response.code(), "Unknown error")
                                }
                            }
                            else {
                                listener.onError(response.code(), "Unknown error")
                            }
                        }
                    }

                    // This runs when no HTTP response arrived, such as on a network error, so
                    // there is no real status code; 400 is passed instead, with the throwable's
                    // message or "Unknown error" when it has none.
                    override fun onFailure(call: Call<ArrayList<Store>>?, t: Throwable) {
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                }
            )
        }

    }
}
