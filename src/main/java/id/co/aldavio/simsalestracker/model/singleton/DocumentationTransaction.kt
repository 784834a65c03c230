/*
 * Models a documentation transaction (id, category, timestamp and image paths) that Gson fills
 * from JSON, and sends it to or loads it from the API. submit turns each image path that exists on
 * disk into a flag entry in a text map and a matching file part. It then posts these with the
 * token, IMEI, assignment id, record id and category id. The companion's fetch loads one
 * transaction by id. Both calls enqueue asynchronously and report through their own listener,
 * taking the error body's message field when it can be read and passing status 400 for transport
 * failures.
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
import org.joda.time.DateTime
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DocumentationTransaction {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("category")
    var category: DocumentationCategory = DocumentationCategory()

    @SerializedName("date_time")
    var dateTime: DateTime = DateTime()

    @SerializedName("images")
    var images: ArrayList<String> = arrayListOf()

    /**
     * images must hold Uri strings whose paths point to local files; entries whose file does not
     * exist are skipped, and the submit still goes ahead without them.
     */
    fun submit(context: Context, assignmentId: Int, listener: OnSubmitListener) {
        val apiKey = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
        val imei = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
        val assignmentIdText = RequestBody.create(MediaType.parse("text/plain"), "${assignmentId}")
        val idText = RequestBody.create(MediaType.parse("text/plain"), "${id}")
        val categoryIdText = RequestBody.create(MediaType.parse("text/plain"), "${category.id}")

        // The flag map and the file list are filled in step, so Images[i] and ImagesFile[i] always
        // describe the same file.
        val textPartsMap = HashMap<String, RequestBody>()
        val imagePartsList = ArrayList<MultipartBody.Part>()
        val numOfImages = images.count()
        var numOfExistingFiles = 0;

        for (x in 0 until numOfImages) {
            val imageUri = Uri.parse(images[x])
            val imageFile = File(imageUri.path!!)
            if (!imageFile.exists())
                continue

            // Indicate image as existed
            val existsFlag = RequestBody.create(MediaType.parse("text/plain"), "1")
            // The index counts only files that exist, so indices stay contiguous: for images [a,
            // b, c] with b missing, a becomes Images[0]/ImagesFile[0] and c becomes
            // Images[1]/ImagesFile[1].
            val fieldName = "Images[${numOfExistingFiles}]"

            textPartsMap[fieldName] = existsFlag

            // Create new image part
            val imagePart =  RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePartField = "ImagesFile[${numOfExistingFiles}]"
            imagePartsList.add(MultipartBody.Part.createFormData(imagePartField, imageFile.name, imagePart))
            numOfExistingFiles++
        }

        val client = APIClient.getClient()!!.create(APIService::class.java)
        client.postDocumentationTransaction(
            apiKey,
            imei,
            assignmentIdText,
            idText,
            categoryIdText,
            textPartsMap,
            imagePartsList
        ).enqueue(object : Callback<Void> {
            // A transport failure has no HTTP status, so 400 is reported with the exception's
            // message.
            override fun onFailure(call: Call<Void>?, t: Throwable) {
                listener.onError(400, t.localizedMessage ?: "Unknown error")
            }

            // The response type is Void, so success carries no data back to the caller.
            override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                if (response.isSuccessful) {
                    listener.onSuccess()
                } else {
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        try {
                            val json = JSONObject(errorBody.string())
                            listener.onError(response.code(), json.getString("message"))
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

    companion object {
        const val PICTURE_DIMENSION_HEIGHT = 150
        const val PICTURE_DIMENSION_WIDTH = 150

        @JvmStatic
        fun fetch(documentationTransactionId: Int, context: Context, listener: OnFetchListener) {
            val client = APIClient.getClient()!!.create(APIService::class.java)
            // Unlike submit, this call passes the token and IMEI as plain values rather than
            // multipart parts.
            val apiCall = client.detailDocumentationTransaction(documentationTransactionId, User.getToken(context), User.getIMEI(context))

            apiCall.enqueue(object : Callback<DocumentationTransaction> {
                override fun onResponse(
                    call: Call<DocumentationTransaction>?,
                    response: Response<DocumentationTransaction>
                ) {
                    if (response.isSuccessful) {
                        listener.onSuccess(response.body()!!)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            // An error body that is not JSON with a "message" field is reported as
                            // "Unknown error".
                            try {
                                val json = JSONObject(errorBody.string())
                                listener.onError(response.code(), json.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<DocumentationTransaction>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

            })
        }
    }

    /**
     * fetch reports its result through one of these methods, with the parsed transaction on
     * success.
     */
    interface OnFetchListener {
        fun onSuccess(documentationTransaction: DocumentationTransaction)
        fun onError(statusCode: Int, message: String)
    }

    /**
     * onSuccess takes no argument because submit's response body is Void.
     */
    interface OnSubmitListener {
        fun onSuccess()
        fun onError(statusCode: Int, message: String)
    }
}
