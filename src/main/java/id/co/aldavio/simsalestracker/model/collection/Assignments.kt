/*
 * Loads the assignment list for the current user's position from the server and hands it to a
 * listener the caller supplies. fetch builds the service and sends the token and IMEI read from
 * User, along with the coordinates, the filter and the isNearby flag. It then queues the request,
 * so the listener is called later and not before fetch returns. A successful response is copied
 * into a new ArrayList for onSuccess; any other outcome goes to onError with a status code and a
 * message. The queued Call is returned so the caller can cancel it.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Assignment
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Assignments {
    interface OnFetchListener {
        fun onSuccess(assignments: ArrayList<Assignment>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        @JvmStatic
        fun fetch(context: Context, latitude: Double, longitude: Double, filter: String, isNearby: String, listener: OnFetchListener): Call<List<Assignment>> {
            val apiService = APIClient.getClient()!!.create(APIService::class.java)
            val call = apiService.getAssignments(User.getToken(context), User.getIMEI(context), latitude, longitude, filter, isNearby)
            call.enqueue(object: Callback<List<Assignment>> {
                override fun onFailure(call: Call<List<Assignment>>, t: Throwable) {
                    // Retrofit reports a cancelled call through onFailure, so this check stops a
                    // caller who cancelled the returned Call from receiving an error. Transport
                    // failures carry the fixed code 400 rather than an HTTP status.
                    if (!call.isCanceled) {
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                }

                override fun onResponse(call: Call<List<Assignment>>?, response: Response<List<Assignment>>) {
                    if (response.isSuccessful) {
                        val list = ArrayList<Assignment>()
                        val responseBody = response.body()
                        list.addAll(responseBody!!)
                        listener.onSuccess(list)
                    } else {
                        val errorBody = response.errorBody()

                        if (errorBody != null) {
                            // An error body that is not JSON with a "message" field is reported as
                            // "Unknown error".
                            try {
                                val result = JSONObject(errorBody.string())
                                listener.onError(response.code(), result.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }
            })
            return call
        }
    }
}
