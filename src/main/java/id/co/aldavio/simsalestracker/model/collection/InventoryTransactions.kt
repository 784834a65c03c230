/*
 * Requests inventory transactions for one assignment, starting at an offset, and hands the result
 * to a listener. fetch sends the stored token and IMEI with the offset and assignment id, queues
 * the call and returns before any reply. The callback gives onSuccess an ArrayList copy of a 2xx
 * body. Other status codes and transport failures reach onError with a code and a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context

import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.InventoryTransaction
import id.co.aldavio.simsalestracker.model.singleton.User

import java.util.ArrayList

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InventoryTransactions {
    companion object {
        @JvmStatic fun fetch(
            context: Context,
            offset: Int,
            assignmentId: Int,
            listener: OnFetchListener
        ) {
            // A null client from getClient makes fetch throw NullPointerException before the
            // request is queued, so no listener method runs.
            val client = APIClient.getClient()?: throw NullPointerException()
            val apiService = client.create(APIService::class.java)
            // offset and assignmentId are forwarded unchanged. The caller picks the next offset
            // when it asks for more results.
            apiService.getInventoryTransactions(
                User.getToken(context),
                User.getIMEI(context),
                offset,
                assignmentId
            )
                .enqueue(object : Callback<List<InventoryTransaction>> {
                    override fun onResponse(call: Call<List<InventoryTransaction>>?, response: Response<List<InventoryTransaction>>) {
                        // Only 200 to 299 counts as success; for example, a 401 reply goes to the
                        // error branch with code 401.
                        if (response.isSuccessful) {
                            val inventoryTransactions = ArrayList<InventoryTransaction>()
                            // The listener expects an ArrayList, so the body is copied into one. A
                            // null body throws and no listener call happens.
                            inventoryTransactions.addAll(
                                response.body() ?: throw NullPointerException()
                            )
                            listener.onSuccess(inventoryTransactions)
                        } else {
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                // The error body is read once and parsed as JSON; one that is not JSON
                                // with a "message" key is reported as "Unknown error".
                                try {
                                    val jsonErrorBody = JSONObject(errorBody.string())
                                    listener.onError(response.code(), jsonErrorBody.getString("message"))
                                } catch (e: Exception) {
                                    listener.onError(response.code(), "Unknown error")
                                }
                            } else {
                                // Without an error body, the real status code is still passed on,
                                // paired with the fixed "Unknown error" message.
                                listener.onError(response.code(), "Unknown error")
                            }
                        }
                    }
                    override fun onFailure(call: Call<List<InventoryTransaction>>?, t: Throwable) {
                        // 400 is a fixed code for failures that produced no HTTP reply. A null
                        // localized message falls back to "Unknown error".
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                })
        }
    }

    /**
     * Each fetch delivers its outcome through at most one of these methods.
     */
    interface OnFetchListener {
        fun onSuccess(inventoryTransactions: ArrayList<InventoryTransaction>)
        fun onError(statusCode: Int, message: String)
    }
}
