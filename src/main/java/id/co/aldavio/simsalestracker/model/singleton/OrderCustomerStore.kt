/*
 * Fetches one customer-store order and submits one, using the same request shape as the plain
 * customer order but with the store endpoints. The companion `fetch` reads an order by id with the
 * saved token and IMEI, then calls the listener with the result or an error. `submit` builds text
 * parts for each detail line and each image that exists on disk. It aborts with an error if any
 * line lacks a product; otherwise it enqueues a multipart post and reports success or the server's
 * message. Callbacks run later, after the calls return.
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

class OrderCustomerStore: Order() {
    companion object {
        @JvmStatic
        fun fetch(orderCustomerStoreId: Int, context: Context, listener: Order.OnFetchListener) {
            val client = APIClient.getClient()!!.create(APIService::class.java)

            client.detailOrderCustomerStore(orderCustomerStoreId, User.getToken(context), User.getIMEI(context)).enqueue(object : Callback<OrderCustomerStore> {
                override fun onFailure(call: Call<OrderCustomerStore>?, t: Throwable) {
                    // Network or conversion failures are reported with code 400 because no HTTP
                    // response exists in this path.
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

                override fun onResponse(call: Call<OrderCustomerStore>?, response: Response<OrderCustomerStore>) {
                    if (response.isSuccessful) {
                        // A successful status is taken to mean the body parsed; a null body would
                        // throw here.
                        listener.onSuccess(response.body()!!)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                // The error text comes from a "message" field in a JSON error
                                // body; any parse problem falls back to "Unknown error".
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

    override fun submit(context: Context, customerStoreId: Int, listener: Order.OnSubmitListener) {
        val reqToken = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
        val reqIMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
        // The store id is sent under the same request part that the customer order uses for its
        // customer id.
        val reqCustId = RequestBody.create(MediaType.parse("text/plain"), customerStoreId.toString())
        val reqId = RequestBody.create(MediaType.parse("text/plain"), this.id.toString())
        val map = HashMap<String, RequestBody>()
        val partExtra = ArrayList<MultipartBody.Part>()

        (0 until this.details.size).forEach {
            // Lines whose product id is 0 are rejected, and the non-local `return` ends the whole
            // method, so no partial order reaches the server.
            if (this.details[it].product.id == 0) {
                listener.onError(400, "Product is requreid")
                return
            }

            map["OrderDetails[$it][product_id]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].product.id.toString())
            map["OrderDetails[$it][unit_qty]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].unitQty.toString())
            map["OrderDetails[$it][box_qty]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].boxQty.toString())
            map["OrderDetails[$it][discount]"] = RequestBody.create(MediaType.parse("text/plain"), this.details[it].discount.toString())
        }

        // `pos` advances only after a file is added, giving the server gap-free image indexes even
        // when some paths are missing.
        var pos = 0
        (0 until this.images.size).forEach i@{
            val url = Uri.parse(this.images[it])
            val path = url.path

            // The file is resolved from the URI's path alone; schemes that do not map to a local
            // path will fail the exists check.
            val file = File(path)

            if (!file.exists()) {
                // Missing files are silently left out rather than failing the submit.
                return@i
            }

            // The "1" flag under `Images[pos]` and the file part `ImagesFile[pos]` share one
            // index, so the server can match them.
            map["Images[${pos.toString()}]"] = RequestBody.create(MediaType.parse("text/plain"), "1")
            val reqImgFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)

            partExtra.add(MultipartBody.Part.createFormData("ImagesFile[${pos.toString()}]", file.name, reqImgFile))

            pos++
        }

        val client = APIClient.getClient()!!.create(APIService::class.java)
        // Both the detail and image flag fields share one map as multipart text parts, while the
        // files go as separate parts.
        client.postOrderCustomerStore(reqToken, reqIMEI, reqCustId, reqId, map, partExtra).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>?, t: Throwable) {
                listener.onError(400, t.localizedMessage ?: "Unknown error")
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                if (response.isSuccessful) {
                    // The response has no body (`Void`), so only the status is checked.
                    listener.onSuccess()
                } else {
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        try {
                            val msg = JSONObject(errorBody.string())
                            // The server's JSON "message" is passed on with the HTTP code; an
                            // unreadable body gives "Unknown error".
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
