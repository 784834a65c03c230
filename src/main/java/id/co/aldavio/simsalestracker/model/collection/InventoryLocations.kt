/*
 * Fetches the list of inventory locations from the server and reports the outcome to a listener.
 * fetch sends the stored token and IMEI and returns at once, and Retrofit later calls onResponse
 * or onFailure. Each of those makes at most one listener call: onSuccess with the locations in an
 * ArrayList, or onError with a status code and a message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context

import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation
import id.co.aldavio.simsalestracker.model.singleton.User

import java.util.ArrayList

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InventoryLocations {
    companion object {
        @JvmStatic fun fetch(context: Context, listener: OnFetchListener) {
            // fetch throws NullPointerException synchronously if the shared client is null; no
            // request is made in that case.
            val client = APIClient.getClient()?: throw NullPointerException()
            val apiService = client.create(APIService::class.java)
            // The request takes no paging or filter arguments, only the current token and IMEI
            // from User.
            apiService.getInventoryLocations(
                User.getToken(context),
                User.getIMEI(context)
            )
                .enqueue(object : Callback<List<InventoryLocation>> {
                    override fun onResponse(call: Call<List<InventoryLocation>>?, response: Response<List<InventoryLocation>>) {
                        if (response.isSuccessful) {
                            val inventoryLocations = ArrayList<InventoryLocation>()
                            // The body is copied into a new ArrayList for the listener; an empty
                            // body list is passed on as empty, while a null body throws here.
                            inventoryLocations.addAll(response.body()?: throw NullPointerException())
                            listener.onSuccess(inventoryLocations)
                        } else {
                            val errorBody = response.errorBody()
                            // A null error body skips the JSON parsing, and the status code is
                            // reported with "Unknown error".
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
                    override fun onFailure(call: Call<List<InventoryLocation>>?, t: Throwable) {
                        // Transport failures carry no HTTP status and are given 400 here, with the
                        // throwable's message or "Unknown error" if that message is null.
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                })
        }
    }

    /**
     * A single fetch calls at most one of these methods.
     */
    interface OnFetchListener {
        fun onSuccess(inventoryLocations: ArrayList<InventoryLocation>)
        fun onError(statusCode: Int, message: String)
    }
}
