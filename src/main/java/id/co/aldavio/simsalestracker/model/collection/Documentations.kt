/*
 * Fetches a page of documentations starting at a caller-given offset and passes the outcome to a
 * listener. fetch adds the stored token and IMEI to the request, queues it with Retrofit and
 * returns before the reply. The callback gives a successful body to onSuccess as an ArrayList.
 * Non-2xx replies and transport failures go to onError with a status code and a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context

import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Documentation
import id.co.aldavio.simsalestracker.model.singleton.User

import java.util.ArrayList

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Documentations {
    companion object {
        @JvmStatic
        fun fetch(
            context: Context,
            offset: Int,
            listener: OnFetchListener
        ) {
            // A null client throws NullPointerException right here, before the request is built or
            // any callback is set up.
            val client = APIClient.getClient()?: throw NullPointerException()
            val apiService = client.create(APIService::class.java)
            // The offset is sent as given; no paging state is kept here, so the caller tracks
            // which offset to request next.
            apiService.getDocumentations(
                User.getToken(context),
                User.getIMEI(context),
                offset
            )
                .enqueue(object : Callback<List<Documentation>> {
                    override fun onResponse(call: Call<List<Documentation>>?, response: Response<List<Documentation>>) {
                        if (response.isSuccessful) {
                            val documentations = ArrayList<Documentation>()
                            // A successful reply with an empty list gives onSuccess an empty
                            // ArrayList. A null body throws instead.
                            documentations.addAll(
                                response.body() ?: throw NullPointerException()
                            )
                            listener.onSuccess(documentations)
                        } else {
                            // When the error body is null, the status code is still reported, with
                            // the fixed "Unknown error" message.
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                // An error body that is not JSON with a "message" field is reported as
                                // "Unknown error".
                                try {
                                    val jsonErrorBody = JSONObject(errorBody.string())
                                    listener.onError(response.code(), jsonErrorBody.getString("message"))
                                } catch (e: Exception) {
                                    listener.onError(response.code(), "Unknown error")
                                }
                            } else {
                                listener.onError(response.code(), "Unknown error")
                            }
                        }
                    }
                    override fun onFailure(call: Call<List<Documentation>>?, t: Throwable) {
                        // Failures with no HTTP reply are reported with status 400, so onError
                        // gets a code on every path.
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                })
        }
    }

    /**
     * Callers implement this to receive the one result of each fetch.
     */
    interface OnFetchListener {
        fun onSuccess(documentations: ArrayList<Documentation>)
        fun onError(statusCode: Int, message: String)
    }
}
