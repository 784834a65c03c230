/*
 * Fetches a user's attendance records or overtime records for one month and year and passes them
 * to a listener. Both methods send the token and IMEI read from User with the month and year, then
 * queue the request and return nothing. The caller therefore cannot cancel the request and learns
 * the result only through the listener. Both methods share OnFetchListener and the same response
 * handling: a successful body is copied into a new ArrayList for onSuccess, and every other
 * outcome becomes onError with a code and a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Attendances {

    interface OnFetchListener {
        fun onSuccess(attendances: ArrayList<Attendance>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {
        @JvmStatic
        fun fetch(context: Context, month: Int, year: Int, listener: OnFetchListener){
            val apiService = APIClient.getClient()!!.create(APIService::class.java)
            val call = apiService.getAttendances(User.getToken(context), User.getIMEI(context), month, year)
            call.enqueue(object: Callback<List<Attendance>> {
                // Unlike Assignments.fetch, onFailure has no cancel check, so there is nothing to
                // cancel and every failure is reported.
                override fun onFailure(call: Call<List<Attendance>>?, t: Throwable) {
                    // The message is the throwable's toString, so it includes the exception class
                    // name as well as its text, unlike the localizedMessage used by the other
                    // collections.
                    listener.onError(400, t.toString())
                }

                override fun onResponse(call: Call<List<Attendance>>?, response: Response<List<Attendance>>) {
                    if (response.isSuccessful) {
                        val list = ArrayList<Attendance>()
                        val responseBody = response.body()
                        list.addAll(responseBody!!)
                        listener.onSuccess(list)
                    } else {
                        val errorBody = response.errorBody()

                        if (errorBody != null) {
                            // errorBody.string() reads the body once. If the body is not JSON or
                            // lacks a "message" key, JSONObject throws and the caller receives
                            // "Login Failed" with the HTTP code; for example, a 500 response with
                            // an HTML page yields (500, "Login Failed").
                            try {
                                val result = JSONObject(errorBody.string())
                                listener.onError(response.code(), result.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Login Failed")
                            }
                        } else {
                            // With no error body at all, the message falls back to "Unknown error"
                            // instead.
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }
            })
        }

        @JvmStatic
        fun fetchOvertime(context: Context, month: Int, year: Int, listener: OnFetchListener){
            val apiService = APIClient.getClient()!!.create(APIService::class.java)
            val call = apiService.getOvertimes(User.getToken(context), User.getIMEI(context), month, year)
            call.enqueue(object: Callback<List<Attendance>> {
                override fun onFailure(call: Call<List<Attendance>>?, t: Throwable) {
                    listener.onError(400, t.toString())
                }

                override fun onResponse(call: Call<List<Attendance>>?, response: Response<List<Attendance>>) {
                    if (response.isSuccessful) {
                        val list = ArrayList<Attendance>()
                        val responseBody = response.body()
                        list.addAll(responseBody!!)
                        listener.onSuccess(list)
                    } else {
                        val errorBody = response.errorBody()

                        if (errorBody != null) {
                            try {
                                val result = JSONObject(errorBody.string())
                                listener.onError(response.code(), result.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Login Failed")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }
            })
        }
    }
}
