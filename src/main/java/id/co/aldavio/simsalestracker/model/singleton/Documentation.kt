/*
 * Holds a documentation entry and its images as Gson reads it from the server; its companion
 * either posts a new entry or loads one by id. Both calls build a service from APIClient and
 * APIService, pass the token and IMEI from User, and enqueue the request. So each method returns
 * before any answer arrives. The caller gets the result only through the matching listener, as a
 * success or as a status code with a message, and both paths parse the error body the same way.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Documentation {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("user_id")
    var userId: Int = 0

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""

    /**
     * Defaults to the moment the object is built when the JSON gives no date_time.
     */
    @SerializedName("date_time")
    var dateTime: DateTime = DateTime()

    @SerializedName("username")
    var username: String = ""

    @SerializedName("images")
    var images = ArrayList<DocumentationImage>()

    /**
     * onSuccess carries no data, since the post's reply body is not read.
     */
    interface OnSubmitListener {
        fun onSuccess()
        fun onError(statusCode: Int, message: String)
    }

    interface OnFetchListener {
        fun onSuccess(documentation: Documentation)
        fun onError(statusCode: Int, message: String)
    }

    companion object {
        const val MAX_IMAGES = 6

        @JvmStatic
        fun submit(context: Context, title: String, description: String, dateTime: DateTime, listener: OnSubmitListener) {
            val client = APIClient.getClient()
            val service = client!!.create(APIService::class.java)

            // HH is the 24-hour clock and every field is zero-padded, so an afternoon hour prints
            // as 13 to 23. print uses the DateTime's own time zone, with no conversion.
            val dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

            // The date goes out as that text, not as a DateTime, and the title and description are
            // sent as given, with no local checks.
            service.postDocumentation(User.getToken(context), User.getIMEI(context), title, description, dtf.print(dateTime))
                    .enqueue(
                            object : Callback<Void> {
                                override fun onFailure(call: Call<Void>?, t: Throwable) {
                                    // A failure with no HTTP reply is reported as 400 with the
                                    // exception's message.
                                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                                }

                                override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                                    if (response.isSuccessful) {
                                        listener.onSuccess()
                                    } else {
                                        //error
                                        val errorBody = response.errorBody()
                                        if (errorBody != null) {
                                            try {
                                                // A body that is not JSON, or one with no message
                                                // key, throws here and falls back to Unknown error
                                                // with the real status code.
                                                val body = JSONObject(errorBody.string())
                                                listener.onError(response.code(), body.getString("message"))
                                            } catch (e: Exception) {
                                                //can't get error json
                                                listener.onError(response.code(), "Unknown error")
                                            }

                                        } else {
                                            //can't get error json
                                            listener.onError(response.code(), "Unknown error")
                                        }
                                    }
                                }
                            }
                    )
        }

        /**
         * Loads one entry by id; documentId comes first in the detailDocumentation call, before
         * the token and IMEI.
         */
        @JvmStatic
        fun fetch(context: Context, documentId: Int, listener: OnFetchListener) {
            val client = APIClient.getClient()!!
            val service = client.create(APIService::class.java)

            service.detailDocumentation(documentId, User.getToken(context), User.getIMEI(context))
                    .enqueue(
                            object : Callback<Documentation> {
                                override fun onFailure(call: Call<Documentation>?, t: Throwable) {
                                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                                }

                                override fun onResponse(call: Call<Documentation>?, response: Response<Documentation>) {
                                    if (response.isSuccessful) {
                                        // A successful reply is parsed into a Documentation,
                                        // images included, and handed over whole.
                                        listener.onSuccess(response.body()!!)
                                    } else {
                                        val errorBody = response.errorBody()
                                        if (errorBody != null) {
                                            try {
                                                val body = JSONObject(errorBody.string())
                                                listener.onError(response.code(), body.getString("message"))
                                            } catch (e: Exception) {
                                                //can't get error json
                                                listener.onError(response.code(), "Unknown error")
                                            }
                                        } else
                                            listener.onError(response.code(), "Unknown error")
                                    }
                                }
                            }
                    )
        }
    }
}
