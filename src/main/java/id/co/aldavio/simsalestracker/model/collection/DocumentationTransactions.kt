/*
 * Requests documentation transactions for one assignment, starting at a given offset, and reports
 * the result through a listener. fetch sends the stored token and IMEI together with the offset
 * and assignment id, queues the call and returns at once. The callback copies a successful body
 * into an ArrayList for onSuccess. A non-2xx reply or a transport failure becomes onError with a
 * status code and a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context

import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.DocumentationTransaction
import id.co.aldavio.simsalestracker.model.singleton.User

import java.util.ArrayList

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DocumentationTransactions {
    companion object {
        @JvmStatic
        fun fetch(
            context: Context,
            offset: Int,
            assignmentId: Int,
            listener: OnFetchListener
        ) {
            // getClient must return a client; a null one makes fetch throw NullPointerException
            // synchronously, so no callback is ever made.
            val client = APIClient.getClient()?: throw NullPointerException()
            val apiService = client.create(APIService::class.java)
            // offset and assignmentId go into the request unchanged; this method does no range or
            // sign checks on them.
            apiService.getDocumentationTransactions(
                User.getToken(context),
                User.getIMEI(context),
                offset,
                assignmentId
            )
                .enqueue(object : Callback<List<DocumentationTransaction>> {
                    override fun onResponse(call: Call<List<DocumentationTransaction>>?, response: Response<List<DocumentationTransaction>>) {
                        // isSuccessful means a status from 200 to 299; for example, a 404 or 500
                        // reply takes the error branch below.
                        if (response.isSuccessful) {
                            val documentationTransactions = ArrayList<DocumentationTransaction>()
                            // Copying into a fresh ArrayList matches the listener's parameter
                            // type; a null body throws and neither listener method is called.
                            documentationTransactions.addAll(
                                response.body() ?: throw NullPointerException()
                            )
                            listener.onSuccess(documentationTransactions)
                        } else {
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                // An error body that is not JSON with a "message" field is reported as
                                // "Unknown error".
                                try {
                                    // string() reads the error body stream to the end, so the body
                                    // can be read only this once.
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
                    override fun onFailure(call: Call<List<DocumentationTransaction>>?, t: Throwable) {
                        // The fixed 400 comes from here and not from a server reply. A
                        // message-less throwable falls back to "Unknown error".
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                })
        }
    }

    /**
     * At most one of these methods runs per fetch.
     */
    interface OnFetchListener {
        fun onSuccess(documentationTransactions: ArrayList<DocumentationTransaction>)
        fun onError(statusCode: Int, message: String)
    }
}
