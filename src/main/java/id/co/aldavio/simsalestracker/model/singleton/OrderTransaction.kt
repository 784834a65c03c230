/*
 * Sends an order transaction to the server and loads one back, with every result reported through
 * a listener and no return value. submit builds a multipart request with the user's token and
 * IMEI, the assignment id, this order's id, indexed form fields for each detail line, and the
 * image files that exist. It then posts the request asynchronously. fetch asks for one order
 * transaction by id with the same token and IMEI. Both turn a non-success response into the error
 * body's JSON "message", or "Unknown error". Both report a network failure with code 400.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import android.net.Uri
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

class OrderTransaction : Order() {
    /**
     * Checks every detail line before sending anything, so one line with no product stops the
     * whole submit and no request is made.
     */
    override public fun submit(context: Context, assignmentId: Int, listener: Order.OnSubmitListener) {
        val bodyToken: RequestBody = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
        val bodyIMEI: RequestBody = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
        val bodyAssignmentId: RequestBody = RequestBody.create(MediaType.parse("text/plain"), assignmentId.toString())
        val bodyId: RequestBody = RequestBody.create(MediaType.parse("text/plain"), id.toString())

        val params: MutableMap<String, RequestBody> = HashMap<String, RequestBody>()
        val files = ArrayList<MultipartBody.Part>()

        // Keys use the detail's list position, so the first line's quantity becomes
        // "OrderDetails[0][unit_qty]".
        var i = 0
        while (i < details.size) {
            // An id of 0 means no product was picked. This reports 400 at once, and fields already
            // added for earlier lines are dropped.
            if (details[i].product.id == 0) {
                listener.onError(400, "Product is requreid")
                return
            }
            val key = "OrderDetails[" + i + "][product_id]"
            val value = RequestBody.create(MediaType.parse("text/plain"), details[i].product.id.toString())
            params[key] = value

            val keyUnitQty = "OrderDetails[" + i + "][unit_qty]"
            val valueUnitQty = RequestBody.create(MediaType.parse("text/plain"), details[i].unitQty.toString())
            params.put(keyUnitQty, valueUnitQty)

            val keyBoxQty = "OrderDetails[" + i + "][box_qty]"
            val valueBoxQty = RequestBody.create(MediaType.parse("text/plain"), details[i].boxQty.toString())
            params.put(keyBoxQty, valueBoxQty)

            val keyDiscount = "OrderDetails[" + i + "][discount]"
            val valueDiscount = RequestBody.create(MediaType.parse("text/plain"), details[i].discount.toString())
            params.put(keyDiscount, valueDiscount)

            i += 1
        }

        // Only images whose local file still exists are uploaded, numbered consecutively
        var ii = 0
        for (index in 0 until images.size) {

            // Each stored image string is read as a URI, and only its path part is used to find
            // the local file.
            val fileUri: Uri = Uri.parse(images[index])
            val fileImg = File(fileUri.path)

            if(fileImg.exists()){
                // ii, not index, numbers the entries so skipped files leave no gaps. For example,
                // if image 0 is missing and image 1 exists, image 1 is sent as "Images[0]" and
                // "ImagesFile[0]".
                val keyImg = "Images[" + ii.toString() + "]"
                // Each uploaded image gets a flag field with value "1", keyed to the same number
                // as its file part.
                val valueImg = RequestBody.create(MediaType.parse("text/plain"), "1")
                params.put(keyImg, valueImg)

                val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), fileImg)
                files.add(MultipartBody.Part.createFormData("ImagesFile[" + ii.toString() + "]", fileImg.name, requestFile))

                ii += 1
            }
        }

        // The !! throws if APIClient gives no client, before any request is queued.
        val client = APIClient.getClient()!!.create(APIService::class.java)
        client.postOrderTransaction(bodyToken, bodyIMEI,
                bodyAssignmentId, bodyId, params, files).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>?, t: Throwable) {
                // Transport failures have no HTTP code, so 400 is passed in their place.
                listener.onError(400, t.localizedMessage ?: "Unknown error")
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                if (response.isSuccessful) {
                    listener.onSuccess()
                } else {
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        try {
                            // The error body is read once here. A body that is not JSON, or has no
                            // "message" string, falls to the catch below.
                            val jObjError = JSONObject(errorBody.string())
                            listener.onError(response.code(), jObjError.getString("message"))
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
        /**
         * Asynchronous: the result comes later through listener.onSuccess with the parsed
         * OrderTransaction, or through onError.
         */
        @JvmStatic fun fetch(orderTransactionId: Int, context: Context, listener: Order.OnFetchListener) {
            val client = APIClient.getClient()!!.create(APIService::class.java)

            client.detailOrderTransaction(orderTransactionId,
                    User.getToken(context), User.getIMEI(context)).enqueue(object : Callback<OrderTransaction> {
                override fun onResponse(call: Call<OrderTransaction>?, response: Response<OrderTransaction>) {
                    if (response.isSuccessful) {
                        // The !! throws inside the callback if a successful response has an empty
                        // body.
                        val order = response.body()!!
                        listener.onSuccess(order)
                    } else {
                        val errorBody = response.errorBody()

                        if (errorBody != null) {
                            // An error body that is not JSON with a "message" field is reported as
                            // "Unknown error".
                            try {
                                val jsonObj = JSONObject(errorBody.string())
                                listener.onError(response.code(), jsonObj.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<OrderTransaction>?, t: Throwable) {
                    // As in submit, a network failure is reported with code 400 and the
                    // throwable's message.
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }
    }
}
