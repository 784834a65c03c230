/*
 * Loads one page of surveys tied to a single store and passes them to a listener the caller
 * supplies. fetch sends the user's token and IMEI from User together with the offset and store id,
 * and enqueues the call, so results arrive after fetch has returned. The response handling has the
 * same shape as in Stores: a copied list on success, and a status code with a message on every
 * failure.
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

class SurveyStores {
    /**
     * onSuccess gets a new list of Survey objects for the requested store; onError gets a status
     * code and a readable message.
     */
    interface OnFetchListener {
        fun onSuccess(surveys: ArrayList<Survey>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        /**
         *
         * Fetch surveyStores
         *
         * @param context       Context Object
         * @param offset        Integer
         * @param storeId     Integer
         */
        @JvmStatic
        fun fetch(context: Context, offset: Int, storeId: Int, listener: OnFetchListener) {

            val service = APIClient.getClient()!!.create(APIService::class.java)

            service.getSurveyStores(User.getToken(context), User.getIMEI(context), offset, storeId).enqueue(
                object : Callback<ArrayList<Survey>> {

                    override fun onResponse(call: Call<ArrayList<Survey>>?, response: Response<ArrayList<Survey>>) {

                        // isSuccessful is true only for codes 200 to 299, so a 401 or 500 is
                        // routed to onError.
                        if (response.isSuccessful) {
                            var surveys = ArrayList<Survey>()

                            surveys.addAll(response.body()!!)

                            listener.onSuccess(surveys)

                        }
                        else {
                            // A non-2xx response may have no body at all; that case also ends in
                            // "Unknown error" with the real status code.
                            val errorBody = response.errorBody()

                            if (errorBody != null) {
                                // The error body can be read only once; one that is not JSON with a
                                // "message" string is reported as "Unknown error".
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

                    // A transport failure has no HTTP response, so a fixed code of 400 is reported
                    // with the throwable's message, falling back to "Unknown error".
                    override fun onFailure(call: Call<ArrayList<Survey>>?, t: Throwable) {
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                }
            )
        }

    }
}
