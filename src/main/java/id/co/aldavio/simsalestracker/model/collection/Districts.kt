/*
 * Requests the district list for a city id through Retrofit, sending the user's token and IMEI,
 * and reports back through an OnFetchListener once the enqueued call completes. A 2xx response is
 * copied into a new list for onSuccess. Any other response, or a transport failure, becomes
 * onError with a status code and a message taken from the JSON error body when possible.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.District
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.jvm.JvmStatic

/**
 * Async fetcher for the districts of one city.
 */
class Districts {

    interface OnFetchListener {
        fun onSuccess(districts: ArrayList<District>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        /**
         * Returns before the request finishes, and cityId is passed to getDistricts unchanged. The
         * !! on getClient throws if no client is returned.
         */
        @JvmStatic
        fun fetch(context: Context, cityId: Int, listener: OnFetchListener) {
            val apiClient = APIClient.getClient()!!

            apiClient.create(APIService::class.java).getDistricts(
                User.getToken(context), User.getIMEI(
                    context
                ), cityId
            ).enqueue(object : Callback<ArrayList<District>> {

                override fun onResponse(
                    call: Call<ArrayList<District>>?,
                    response: Response<ArrayList<District>>
                ) {
                    if (response.isSuccessful) {
                        val districts = ArrayList<District>()
                        // A successful response must have a body: the !! throws on null, and
                        // onSuccess is then not called.
                        districts.addAll(response.body()!!)
                        listener.onSuccess(districts)

                    } else {

                        // A non-JSON or message-less error body, or none at all, is reported as
                        // Unknown error with the real status code.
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

                // Transport failures have no HTTP status and are reported as 400, with the
                // throwable's localized message or, if it has none, Unknown error.
                override fun onFailure(call: Call<ArrayList<District>>?, t: Throwable) {
                    listener.onError(
                        400,
                        t.localizedMessage ?: "Unknown error"
                    )
                }

            })

        }

    }

}
