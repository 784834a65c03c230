/*
 * Holds one inventory transaction as Gson maps it from JSON, and sends it to or loads it from the
 * server through Retrofit. submit checks the product, wraps the token, IMEI, assignment id,
 * transaction id and product id as text parts, then walks the given locations to add each one's
 * quantities and its image files that exist to a multipart request. The result reaches the caller
 * only through OnSubmitListener, asynchronously. fetch loads one transaction by id and passes the
 * parsed object to OnFetchListener. Both read an error body as JSON with a message field, and use
 * a fixed text when that fails.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import android.net.Uri
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class InventoryTransaction {

    @SerializedName("id")
    var id : Int = 0
    @SerializedName("no")
    var no : String = ""
    @SerializedName("product")
    var product : Product = Product()
    @SerializedName("date_time")
    var dateTime : DateTime = DateTime()

    /**
     * submit looks entries up by inventory location id, so every location passed to submit needs
     * an entry here.
     */
    @SerializedName("details")
    var details : HashMap<Int, InventoryTransactionDetail> = hashMapOf()

    interface OnSubmitListener {
        fun onSuccess()
        fun onError(statusCode : Int, message : String)
    }

    /**
     * When the product id is 0, this returns before any request and reports status 400. Otherwise
     * the listener is called later from enqueue's callbacks, never during this call.
     */
    fun submit(context: Context, assignmentId : Int, inventoryLocations: ArrayList<InventoryLocation>, listener: OnSubmitListener) {
        if (this.product.id == 0) {
            listener.onError(400, "Product is requreid")
            return
        }

        val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
        val imei = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
        val assignmentRB = RequestBody.create(MediaType.parse("text/plain"), assignmentId.toString())

        val idRB = RequestBody.create(MediaType.parse("text/plain"), id.toString())

        val productIdRB = RequestBody.create(MediaType.parse("text/plain"), product.id.toString())

        val map = HashMap<String, RequestBody>()
        val images : ArrayList<MultipartBody.Part> = ArrayList()

        for (i in 0 until inventoryLocations.size) {

            // A location with no detail entry throws a NullPointerException here, before any
            // request is built.
            val detail = details[inventoryLocations[i].id]!!

            map["InventoryDetails[${inventoryLocations[i].id}][unit_qty]"] = RequestBody.create(
                MediaType.parse("text/plain"), "${detail.unitQty}")

            map["InventoryDetails[${inventoryLocations[i].id}][box_qty]"] = RequestBody.create(
                MediaType.parse("text/plain"), "${detail.boxQty}")

            // Counts only the images whose file exists, so the indexes for a location stay
            // contiguous. For example, with three paths where the second file is missing, the
            // files are sent as indexes 0 and 1.
            var index = 0

            for (j in 0 until detail.images.size) {

                val uri = Uri.parse(detail.images[j])
                val filePath = uri.path
                val file = File(filePath)
                if (file.exists()) {

                    // Marks slot index as filled in the field map, matching the file part named
                    // Images[location id][index] added below.
                    map["InventoryDetails[${inventoryLocations[i].id}][images][$index]"] = RequestBody.create(
                        MediaType.parse("text/plain"), "1")

                    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)

                    images.add(MultipartBody.Part.createFormData("Images[${inventoryLocations[i].id}][$index]", file.name, requestFile))
                    index++
                }
            }
        }

        val client = APIClient.getClient()!!
        val service = client.create(APIService::class.java)

        val call = service.postInventoryTransaction(token, imei, assignmentRB, idRB, productIdRB, map, images)

        call.enqueue(object : Callback<Void> {

            override fun onResponse(callReponse: Call<Void>?, response: Response<Void>) {

                if (response.isSuccessful) {

                    listener.onSuccess()

                } else {

                    /** The server responded with an error body */

                    val errorBody = response.errorBody()
                    if (errorBody != null) {

                        try {

                            // If the body is not JSON or has no message field, the catch reports
                            // Unknown error with the HTTP code.
                            val json = JSONObject(errorBody.string())
                            listener.onError(response.code(), json.getString("message"))

                        } catch (e : Exception) {

                            listener.onError(response.code(), "Unknown error")
                        }

                    }  else {

                        /** The server responded with an unidentified error body */

                        listener.onError(response.code(),"Unknown error")
                    }
                }
            }

            // No HTTP response exists here, so 400 is passed as the status code.
            override fun onFailure(call : Call<Void>?, t: Throwable) {

                /** There is no response (Likely no internet connection) */

                listener.onError(400,t.localizedMessage ?: "Unknown error")
            }
        })
    }

    interface OnFetchListener {
        fun onSuccess(inventoryTransaction: InventoryTransaction)
        fun onError(statusCode : Int, message : String)
    }

    companion object {

        const val PICTURE_DIMENSION_WIDTH = 100
        const val PICTURE_DIMENSION_HEIGHT = 100

        @JvmStatic fun fetch(inventoryTransactionId : Int, context: Context, listener: OnFetchListener) {

            val client = APIClient.getClient()!!
            val service = client.create(APIService::class.java)
            val call = service.detailInventoryTransaction(inventoryTransactionId, User.getToken(context), User.getIMEI(context))

            call.enqueue(object : Callback<InventoryTransaction> {

                override fun onResponse(call: Call<InventoryTransaction>?, response: Response<InventoryTransaction>) {

                    if (response.isSuccessful) {

                        // A successful response with an empty body throws here instead of calling
                        // the listener.
                        listener.onSuccess(response.body()!!)

                    } else { // Error

                        /** The server responded with error body */

                        val errorBody = response.errorBody()
                        if (errorBody != null) {

                            try {

                                val json = JSONObject(errorBody.string())
                                listener.onError(response.code(), json.getString("message"))

                            } catch (e : Exception) {

                                listener.onError(response.code(), "Unknown error")
                            }

                        }  else {

                            listener.onError(response.code(),"Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<InventoryTransaction>?, t: Throwable) {
                    listener.onError(400,t.localizedMessage ?: "Unknown error")
                }
            })
        }
    }


}
