/*
 * Loads one page of surveys for the current user, with no store filter, and passes them to a
 * listener the caller supplies. fetch reads the token and IMEI from User, sends them with the
 * offset, and enqueues the request, so the listener is called later rather than before fetch
 * returns. Success copies the body into a new list, and each failure path reports a status code
 * and a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Survey
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Surveys {
    /**
     * onSuccess gets a new list of Survey objects; onError gets the HTTP status code, or 400 when
     * no response arrived, with a message.
     */
    interface OnFetchListener {
        fun onSuccess(surveys: ArrayList<Survey>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        /**
         *
         * Fetch surveys
         *
         * @param context       Context Object
         * @param offset        Integer
         */
        @JvmStatic
        fun fetch(context: Context, offset: Int, listener: OnFetchListener) {

            val service = APIClient.getClient()!!.create(APIService::class.java)

            service.getSurveys(User.getToken(context), User.getIMEI(context), offset).enqueue(
                object : Callback<ArrayList<Survey>> {

                    override fun onResponse(call: Call<ArrayList<Survey>>?, response: Response<ArrayList<Survey>>) {

                        // A 2xx code means success; any code outside 200 to 299 takes the error
                        // branch.
                        if (response.isSuccessful) {
                            var surveys = ArrayList<Survey>()

                            surveys.addAll(response.body()!!)

                            listener.onSuccess(surveys)

                        }
                        else {
                            // When the error response has no body, the status code is still
                            // reported, with "Unknown error".
                            val errorBody = response.errorBody()

                            if (errorBody != null) {
                                // An error body that is not JSON with a "message" field is reported as
                                // "Unknown error".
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

                    // This is reached when the request fails without an HTTP response, so 400
                    // stands in as the code and the throwable's message, or "Unknown error", is
                    // passed on.
                    override fun onFailure(call: Call<ArrayList<Survey>>?, t: Throwable) {
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                }
            )
        }

    }
}
