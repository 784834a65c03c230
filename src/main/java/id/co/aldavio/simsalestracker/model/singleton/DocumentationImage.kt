/*
 * Uploads one image file for a documentation record as a multipart request and reports the outcome
 * through a listener. uploadImage builds plain-text parts for the user's token, the IMEI and the
 * record id, plus one file part under the field name image, then enqueues the call asynchronously.
 * On success the parsed body, whose only field is url, goes to onSuccess; every other path ends in
 * onError with a status code and a message.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import android.net.Uri
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DocumentationImage {
    @SerializedName("url")
    var url: String = ""

    companion object {
        const val IMAGE_DIMENSION_HEIGHT = 400
        const val IMAGE_DIMENSION_WIDTH = 400

        @JvmStatic
        fun uploadImage(context: Context, documentationId: Int, imageUri: Uri, listener: OnUploadImageListener) {
            val apiKey = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val imei = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val documentationIdText = RequestBody.create(MediaType.parse("text/plain"), "${documentationId}")
            // The Uri's path is read directly as a file system path, so this expects a file Uri; a
            // null path throws here, before any request is built.
            val imageFile = RequestBody.create(MediaType.parse("multipart/form-data"), File(imageUri.path!!))
            val imageFileForm = MultipartBody.Part.createFormData("image", File(imageUri.path!!).name, imageFile)

            val client = APIClient.getClient()!!.create(APIService::class.java)
            val apiCall = client.uploadDocumentationImage(apiKey, imei, documentationIdText, imageFileForm)

            // enqueue returns at once and invokes one of these callbacks later; on Android,
            // Retrofit delivers them on the main thread.
            apiCall.enqueue(object: Callback<DocumentationImage> {
                override fun onResponse(call: Call<DocumentationImage>?, response: Response<DocumentationImage>) {
                    if (response.isSuccessful) {
                        listener.onSuccess(response.body()!!)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            // The error body is expected to be JSON with a message field; if
                            // parsing fails or the field is absent, a fixed message is passed
                            // instead.
                            try {
                                val json = JSONObject(errorBody.string())
                                listener.onError(response.code(), json.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Upload Avatar Failed")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<DocumentationImage>?, t: Throwable) {
                    // A transport failure such as no connection carries no HTTP status, so 400 is
                    // passed together with the exception's message.
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }
    }

    /**
     * Each outcome of uploadImage is delivered through one of these two methods.
     */
    interface OnUploadImageListener {
        fun onSuccess(documentationImage: DocumentationImage)
        fun onError(statusCode: Int, message: String)
    }
}
