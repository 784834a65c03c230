/*
 * Loads the cities that belong to one province and delivers them to a listener. fetch sends the
 * token and IMEI read from User plus provinceId, queues the request and returns nothing, so
 * results arrive only through OnFetchListener. A successful body is copied into a new ArrayList
 * for onSuccess; failures and non-success codes go to onError.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.City
import id.co.aldavio.simsalestracker.model.singleton.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Cities {
    interface OnFetchListener {
            fun onSuccess(cities: ArrayList<City>)
            fun onError(statusCode: Int, message: String)
        }

        companion object {

            @JvmStatic
            fun fetch(context: Context, provinceId: Int, listener: OnFetchListener) {
                val apiService = APIClient.getClient()!!.create(APIService::class.java)
                val call = apiService.getCities(User.getToken(context), User.getIMEI(context), provinceId)
                call.enqueue(object: Callback<List<City>> {
                    override fun onFailure(call: Call<List<City>>?, t: Throwable) {
                        // Network or conversion failures have no HTTP status, so the fixed code
                        // 400 is used. The message is the throwable's localized message, or
                        // "Unknown error" when that is null.
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }

                    override fun onResponse(call: Call<List<City>>?, response: Response<List<City>>) {
                        // isSuccessful covers codes 200 to 299. Anything else, such as 404, takes
                        // the error branch with response.code() passed through unchanged.
                        if (response.isSuccessful) {
                            val list = ArrayList<City>()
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
