/*
 * Fetches competitor transaction records tied to one assignment, starting at the given offset, and
 * hands them to a listener. fetch passes the token and IMEI read from User along with offset and
 * assignmentId, queues the request and returns nothing. Results reach the caller only through
 * OnFetchListener: on success the body is copied into a new ArrayList, and on error the listener
 * gets a status code and a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransaction
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CompetitorTransactions {
    interface OnFetchListener {
        fun onSuccess(competitorTransactions: ArrayList<CompetitorTransaction>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        @JvmStatic
        fun fetch(context: Context, offset: Int, assignmentId: Int, listener: OnFetchListener) {
            val apiService = APIClient.getClient()!!.create(APIService::class.java)
            val call = apiService.getCompetitorTransactions(User.getToken(context), User.getIMEI(context), offset, assignmentId)
            call.enqueue(object: Callback<List<CompetitorTransaction>> {
                override fun onFailure(call: Call<List<CompetitorTransaction>>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

                override fun onResponse(call: Call<List<CompetitorTransaction>>?, response: Response<List<CompetitorTransaction>>) {
                    if (response.isSuccessful) {
                        // A new ArrayList is created on each successful response, so the listener
                        // receives its own mutable list that it can extend or keep.
                        val list = ArrayList<CompetitorTransaction>()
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
        }
    }
}
