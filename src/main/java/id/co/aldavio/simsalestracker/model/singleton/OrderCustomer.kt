/*
 * Loads one customer order from the server and sends an order back as a multipart form. The
 * companion `fetch` asks the API for an order by id, passing the stored token and IMEI. It hands
 * the parsed object, or a status code and message, to the listener. `submit` turns this order's
 * detail lines and image paths into form fields. It stops before any request if a line has no
 * product, then posts everything and reports the outcome. Both calls go through Retrofit
 * `enqueue`, so results reach the listener asynchronously.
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

class OrderCustomer: Order() {
    companion object {
        @JvmStatic
        fun fetch(orderCustomerId: Int, context: Context, listener: Order.OnFetchListener) {
            val client = APIClient.getClient()!!.create(APIService::class.java)

            client.detailOrderCustomer(orderCustomerId, User.getToken(context), User.getIMEI(context)).enqueue(object : Callback<OrderCustomer> {
                override fun onFailure(call: Call<OrderCustomer>?, t: Throwable) {
                    // A transport failure carries no HTTP status, so 400 is reported as the code,
                    // with the throwable's message or a fixed fallback text.
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

                override fun onResponse(call: Call<OrderCustomer>?, response: Response<OrderCustomer>) {
                    if (response.isSuccessful) {
                        // The `!!` assumes a successful response always has a parsed order body.
                        listener.onSuccess(response.body()!!)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                // Error bodies are read as JSON with a "message" key; a non-JSON
                                // body or a missing key lands in the catch and yields "Unknown
                                // error".
                                val msg = JSONObject(errorBody.string())
                                listener.onError(response.code(), msg.getString("message"))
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

    override fun submit(context: Context, customerId: Int, listener: Order.OnSubmitListener) {
        val reqToken = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
        val reqIMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
        val reqCustId = RequestBody.create(MediaType.parse("text/plain"), customerId.toString())
        // The order's own id travels as a field next to the customer id, so the server receives
        // both.
        val reqId = RequestBody.create(MediaType.parse("text/plain"), this.id.toString())
        val map = HashMap<String, RequestBody>()
        val partExtra = ArrayList<MultipartBody.Part>()

        (0 until this.details.size).forEach {
            // A product id of 0 marks a line with no product chosen. This `return` leaves `submit`
            // itself, not just the loop, so nothing is posted and the fields built so far are
            // discarded.
            if (this.details[it].product.id == 0) {
                listener.onError(400, "Product is requreid")
                return
            }

            // Keys use the form-array pattern `OrderDetails[i][field]`, with i the line's position
            // in details; the second line gives `OrderDetails[1][product_id]`, and so on.
            map["OrderDetails[$it][product_id]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].product.id.toString())
            map["OrderDetails[$it][unit_qty]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].unitQty.toString())
            map["OrderDetails[$it][box_qty]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].boxQty.toString())
            map["OrderDetails[$it][discount]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].discount.toString())
        }

        // `pos` counts only images that exist on disk, so indexes stay contiguous: with paths
        // [missing, b, c], b becomes index 0 and c index 1.
        var pos = 0
        (0 until this.images.size).forEach i@{
            val url = Uri.parse(this.images[it])
            // Only the path part of the URI is used, so each image string must name a file in
            // local storage.
            val path = url.path

            val file = File(path)

            if (!file.exists()) {
                // `return@i` skips just this image; the loop goes on with the next one.
                return@i
            }

            // Each kept image gets a flag field "1" under `Images[pos]`, paired with its file part
            // `ImagesFile[pos]` at the same index.
            map["Images[${pos.toString()}]"] = RequestBody.create(MediaType.parse("text/plain"), "1")
            val reqImgFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)

            partExtra.add(MultipartBody.Part.createFormData("ImagesFile[${pos.toString()}]", file.name, reqImgFile))

            pos++
        }

        val client = APIClient.getClient()!!.create(APIService::class.java)
        client.postOrderCustomer(reqToken, reqIMEI, reqCustId, reqId, map, partExtra).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>?, t: Throwable) {
                listener.onError(400, t.localizedMessage ?: "Unknown error")
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                if (response.isSuccessful) {
                    // Success has no body to read, since the call is typed as `Void`; only the
                    // status decides the outcome.
                    listener.onSuccess()
                } else {
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        try {
                            val msg = JSONObject(errorBody.string())
                            // Failure handling mirrors `fetch`: the JSON "message" if it can be
                            // read, otherwise "Unknown error", always with the real HTTP status
                            // code.
                            listener.onError(response.code(), msg.getString("message"))
                        } catch (ex: Exception) {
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
