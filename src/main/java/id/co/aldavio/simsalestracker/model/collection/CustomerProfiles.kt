/*
 * Loads customer profiles from the server through Retrofit and hands them to an OnFetchListener.
 * Both companion functions build an APIService from APIClient, send the user's token and IMEI, and
 * enqueue the call, so the result arrives later in a callback rather than as a return value. A
 * successful response is copied into a fresh list for onSuccess. A non-2xx response or a transport
 * failure becomes onError with a status code and message. fetch and fetchForStore differ only in
 * which service endpoint they call.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.jvm.JvmStatic

class CustomerProfiles {

    /**
     * Receives the outcome of one fetch: onSuccess with the profiles, or onError with a status
     * code and message text.
     */
    interface OnFetchListener {
        fun onSuccess(customerProfiles: ArrayList<CustomerProfile>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        /**
         * Returns immediately, and the listener is called later from the enqueued Retrofit
         * callback. The !! on getClient throws a NullPointerException before any request is made
         * if no client is returned.
         */
        @JvmStatic
        fun fetch(context: Context, listener: OnFetchListener) {
            val apiClient = APIClient.getClient()!!

            apiClient.create(APIService::class.java).getCustomerProfiles(
                User.getToken(context), User.getIMEI(
                    context
                )
            ).enqueue(object : Callback<ArrayList<CustomerProfile>> {

                override fun onResponse(
                    call: Call<ArrayList<CustomerProfile>>?,
                    response: Response<ArrayList<CustomerProfile>>
                ) {
                    // isSuccessful covers status codes 200 to 299. Any other code falls to the
                    // error branch even though the server did respond.
                    if (response.isSuccessful) {
                        val customerProfiles = ArrayList<CustomerProfile>()
                        // A successful response must carry a body: the !! throws if the body is
                        // null, and the listener is then not called.
                        customerProfiles.addAll(response.body()!!)
                        listener.onSuccess(customerProfiles)

                    } else {

                        // An error body that is not JSON with a "message" field is reported as
                        // "Unknown error".
                        if (response.errorBody() != null) {
                            // string() reads the whole error body. A failed read, or a
                            // JSONException from parsing or from a missing message key, lands in
                            // the catch.
                            try {
                                val errorBody =
                                    JSONObject(response.errorBody()!!.string())

                                listener.onError(
                                    response.code(),
                                    errorBody.getString("message")
                                )
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }

                        } else {

                            listener.onError(
                                response.code(),
                                "Unknown error"
                            )

                        }

                    }
                }

                // onFailure means no HTTP response was received, for example after a network or
                // conversion error. It has no status code, so 400 is reported, the same code a
                // real 400 response would give.
                override fun onFailure(call: Call<ArrayList<CustomerProfile>>?, t: Throwable) {
                    listener.onError(
                        400,
                        t.localizedMessage ?: "Unknown error"
                    )
                }

            })

        }

        /**
         * Same flow as fetch, but asks the service's getStoreCustomerProfiles endpoint. Result and
         * error handling are identical.
         */
        @JvmStatic
        fun fetchForStore(context: Context, listener: OnFetchListener) {
            val apiClient = APIClient.getClient()!!

            apiClient.create(APIService::class.java).getStoreCustomerProfiles(
                User.getToken(context), User.getIMEI(
                    context
                )
            ).enqueue(object : Callback<ArrayList<CustomerProfile>> {

                override fun onResponse(
                    call: Call<ArrayList<CustomerProfile>>?,
                    response: Response<ArrayList<CustomerProfile>>
                ) {
                    if (response.isSuccessful) {
                        val customerProfiles = ArrayList<CustomerProfile>()
                        customerProfiles.addAll(response.body()!!)
                        listener.onSuccess(customerProfiles)

                    } else {

                        // A non-JSON or message-less error body, or no error body at all, yields
                        // the message Unknown error, while the real status code is still passed
                        // on.
                        if (response.errorBody() != null) {
                            try {
                                val errorBody =
                                    JSONObject(response.errorBody()!!.string())

                                listener.onError(
                                    response.code(),
                                    errorBody.getString("message")
                                )
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }

                        } else {

                            listener.onError(
                                response.code(),
                                "Unknown error"
                            )

                        }

                    }
                }

                // Example: a timeout whose throwable has no localized message reaches the listener
                // as onError(400, "Unknown error").
                override fun onFailure(call: Call<ArrayList<CustomerProfile>>?, t: Throwable) {
                    listener.onError(
                        400,
                        t.localizedMessage ?: "Unknown error"
                    )
                }

            })

        }

    }

}
