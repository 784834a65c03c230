/*
 * Fetches the province list from the remote API asynchronously and hands the outcome to a listener
 * supplied by the caller. fetch builds the service from APIClient, sends the user's token and
 * IMEI, and enqueues the call, so it returns before any answer arrives. The Retrofit callback then
 * delivers either onSuccess or onError. An HTTP error keeps its status code and takes its message
 * from the error body's JSON, while a transport failure is reported with the code 400.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Province
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Provinces {

    companion object {

        @JvmStatic
        fun fetch(context: Context, listener: OnFetchListener) {

            val client = APIClient.getClient()
            val service = client!!.create(APIService::class.java)
            val call = service.getProvinces(User.getToken(context), User.getIMEI(context))

            call.enqueue(object : Callback<ArrayList<Province>> {

                override fun onResponse(call: Call<ArrayList<Province>>?, response: Response<ArrayList<Province>>) {
                    if (response.isSuccessful) {
                        // The listener gets a new ArrayList filled from the body, not the body
                        // object itself.
                        val provinces = ArrayList<Province>()
                        provinces.addAll(response.body()!!)
                        listener.onSuccess(provinces)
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

                // Failures of this kind carry no HTTP status, so they are reported as 400 with the
                // throwable's message, or "Unknown error" when that is null.
                override fun onFailure(call: Call<ArrayList<Province>>?, t: Throwable) =
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
            })
        }
    }

    /**
     * Each response or failure triggers one of these callbacks, and the message passed to onError
     * is always a non-null string.
     */
    interface OnFetchListener {
        fun onSuccess(provinces: ArrayList<Province>)
        fun onError(statusCode: Int, message: String)
    }
}
