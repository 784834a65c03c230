/*
 * Holds one store assignment as Gson reads it from the JSON keys in the annotations, including a
 * nested Transaction. The companion post sends a store id and status, with the user's token and
 * IMEI, through Retrofit and reports the outcome later through an OnPostListener.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import org.json.JSONObject
import retrofit2.Callback
import retrofit2.Response

class Assignment {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("store_id")
    var storeId: Int = 0

    @SerializedName("store_name")
    var storeName = ""

    @SerializedName("store_image_url")
    var storeImageUrl = ""

    @SerializedName("store_address")
    var storeAddress = ""

    @SerializedName("store_sub_district")
    var storeSubDistrict = ""

    @SerializedName("store_district")
    var storeDistrict = ""

    @SerializedName("store_city")
    var storeCity = ""

    @SerializedName("store_province")
    var storeProvince = ""

    @SerializedName("store_postal_code")
    var storePostalCode = ""

    @SerializedName("attendance_status")
    var attendanceStatus: Int = 0

    @SerializedName("distance")
    var distance: String = ""

    /**
     * Starts as an empty Transaction, so a response without this key leaves a usable object.
     */
    @SerializedName("transaction")
    var transaction: Transaction = Transaction()

    companion object {
        // post forwards its status argument as given and does not check it against these
        // constants.
        const val STATUS_PENDING = 0
        const val STATUS_APPROVED = 1

        // Throws NullPointerException at once if no API client is available. Otherwise it returns
        // right away, and the listener gets exactly one callback once the request ends.
        @JvmStatic
        fun post(context: Context, storeId: Int, status: Int, listener: OnPostListener) {
            val apiClient = APIClient.getClient()

            if (apiClient != null) {
                val apiService = apiClient.create(APIService::class.java)
                apiService.postAssignment(User.getToken(context), User.getIMEI(context), storeId, status).enqueue(object : Callback<Void> {
                    override fun onResponse(call: retrofit2.Call<Void>?, response: Response<Void>) {
                        if (response.isSuccessful) {
                            listener.onSuccess()
                        } else {
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                try {
                                    // A failing response's body is read as a JSON object with a
                                    // "message" key. For example, a 403 with {"message":"x"} calls
                                    // onError(403, "x"). A body that is not JSON or has no
                                    // "message" still reports the status code, with "Unknown
                                    // error".
                                    val responseObject = JSONObject(errorBody.string())
                                    listener.onError(response.code(), responseObject.getString("message"))
                                } catch (ignored: Exception) {
                                    listener.onError(response.code(), "Unknown error")
                                }
                            } else {
                                listener.onError(response.code(), "Unknown error")
                            }
                        }
                    }

                    override fun onFailure(call: retrofit2.Call<Void>?, t: Throwable) {
                        // A network failure has no HTTP code, so 400 is reported, and the listener
                        // cannot tell it apart from a real 400.
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                })
            } else {
                throw NullPointerException()
            }
        }
    }

    interface OnPostListener {
        fun onSuccess()
        fun onError(statusCode: Int, message: String)
    }
}
