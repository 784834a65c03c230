/*
 * Fetches the list of documentation categories from the server and hands the outcome to a
 * caller-supplied listener. fetch builds the service from the shared API client, sends the user's
 * stored token and IMEI, and returns before any reply arrives. Retrofit then calls either
 * onResponse or onFailure, and each turns the outcome into at most one listener call: onSuccess
 * with the list, or onError with a status code and message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context

import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.DocumentationCategory
import id.co.aldavio.simsalestracker.model.singleton.User

import java.util.ArrayList

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DocumentationCategories {
    companion object {
        @JvmStatic fun fetch(context: Context, listener: OnFetchListener) {
            // A null client makes fetch itself throw NullPointerException before any request is
            // queued, so neither listener method runs.
            val client = APIClient.getClient()?: throw NullPointerException()
            val apiService = client.create(APIService::class.java)
            // The token and IMEI are read from User on every call, so each request carries the
            // values stored at that moment.
            apiService.getDocumentationCategories(
                User.getToken(context),
                User.getIMEI(context)
            )
                .enqueue(object : Callback<List<DocumentationCategory>> {
                    override fun onResponse(call: Call<List<DocumentationCategory>>?, response: Response<List<DocumentationCategory>>) {
                        if (response.isSuccessful) {
                            val documentationCategories = ArrayList<DocumentationCategory>()
                            // The body is copied into a new ArrayList because that is the type
                            // onSuccess takes. An empty list reaches the listener as an empty
                            // ArrayList, while a null body throws here.
                            documentationCategories.addAll(response.body()?: throw NullPointerException())
                            listener.onSuccess(documentationCategories)
                        } else {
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
                    override fun onFailure(call: Call<List<DocumentationCategory>>?, t: Throwable) {
                        // A transport failure has no HTTP status, so it is reported as 400 with
                        // the throwable's localized message, or "Unknown error" when that message
                        // is null.
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                })
        }
    }

    /**
     * Each fetch calls at most one of these methods, and calls it once.
     */
    interface OnFetchListener {
        fun onSuccess(documentationCategories: ArrayList<DocumentationCategory>)
        fun onError(statusCode: Int, message: String)
    }
}
