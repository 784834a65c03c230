/*
 * Asks the server for its current time and hands it to a listener as a Joda DateTime. fetch sends
 * the user's token and IMEI, enqueues the call, and unwraps currentTime from the Time object that
 * Gson builds. Errors follow the same pattern as the survey calls. The messages differ, though: a
 * failure with no response passes t.toString(), and an error body that cannot be parsed gives "Get
 * Job Failed".
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import org.joda.time.DateTime
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Time{

    /**
     * Defaults to the moment of construction when the response lacks current_time.
     */
    @SerializedName("current_time")
    var currentTime = DateTime()


    interface OnFetchListener {
        fun onSuccess(currentTime: DateTime)
        fun onError(statusCode: Int, message: String)
    }


    companion object {
        @JvmStatic
        fun fetch(context: Context, listener:OnFetchListener) {
            val call = APIClient.getClient()!!.create(APIService::class.java)
                .getTime(User.getToken(context), User.getIMEI(context))
            call.enqueue(object : Callback<Time>{
                override fun onFailure(call: Call<Time>?, t: Throwable) {
                    // toString() also includes the exception class name, unlike the localized
                    // message that the survey calls send.
                    listener.onError(400, t.toString())
                }

                override fun onResponse(call: Call<Time>?, response: Response<Time>) {
                    if (response.isSuccessful) {
                        // Only the DateTime reaches the listener, not the Time wrapper.
                        listener.onSuccess(response.body()!!.currentTime)
                    } else {
                        if (response.errorBody() != null) {
                            try {
                                val error = JSONObject(response.errorBody()!!.string())
                                listener.onError(response.code(), error.getString("message"))
                            } catch (e: Exception) {
                                // This text is used only when an error body exists but has no
                                // readable "message". A missing body gives "Unknown error".
                                listener.onError(response.code(), "Get Job Failed")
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
