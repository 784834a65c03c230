/*
 * Store is a record of one shop that Gson fills from the server's JSON, and its companion
 * functions either upload a new store or fetch one by id. submit checks its inputs in a fixed
 * order and stops at the first one that fails. It then wraps each field, the token and IMEI read
 * from User, and the picture file as multipart parts, and sends them asynchronously through
 * APIService.submitStore. fetch sends the store id with the same token and IMEI. Both calls turn
 * the outcome into exactly one listener call: a deserialized Store on success, or a status code
 * and message on failure.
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

/**
 * Every property has a default, so the class has a no-argument constructor. Gson uses it, so a key
 * missing from the JSON leaves that property's default in place.
 */
class Store {
    @SerializedName("id")
    var id : Int = 0

    @SerializedName("latitude")
    var latitude : Double = 0.0

    @SerializedName("longitude")
    var longitude : Double = 0.0

    @SerializedName("name")
    var name : String = ""

    @SerializedName("owner_name")
    var ownerName : String = ""

    @SerializedName("phone")
    var phone : String = ""

    @SerializedName("mobile_phone")
    var mobilePhone : String = ""

    @SerializedName("category")
    var category : String = ""

    @SerializedName("address")
    var address : String = ""

    @SerializedName("city")
    var city : String = ""

    @SerializedName("province")
    var province : String = ""

    @SerializedName("image_url")
    var imageUrl : String = ""

    /**
     * This defaults to an empty Assignment rather than null, so readers can use it even when the
     * server omits the key.
     */
    @SerializedName("assignment")
    var assignment : Assignment = Assignment()

    /**
     * The picture size 600 by 300 matches the 2:1 width-to-height ratio held in the two ratio
     * constants.
     */
    companion object {
        const val PICTURE_DIMENSION_WIDTH = 600
        const val PICTURE_DIMENSION_HEIGHT = 300
        const val PICTURE_WIDTH_RATIO = 2
        const val PICTURE_HEIGHT_RATIO = 1

        // @JvmStatic lets Java callers call Store.submit and Store.fetch directly on the class.
        // submit returns before the upload finishes, and the result arrives only through the
        // listener.
        @JvmStatic
        fun submit(
            context : Context,
            name : String,
            ownerName : String,
            phone : String,
            mobilePhone : String,
            latitude : Double,
            longitude : Double,
            inputLatitude : Double,
            inputLongitude : Double,
            storeCategoryId : Int,
            description : String,
            provinceId : Int,
            cityId : Int,
            districtId : Int,
            address : String,
            addressDescription : String,
            pictureUri : Uri?,
            listener: OnSubmitListener
        ) {
            // The checks run in this order and only the first failure is reported. For example, a
            // null picture with an empty name gives only the picture message. Phone, description,
            // district, address and longitude are not checked, so empty or zero values for them
            // are sent as they are.
            if (pictureUri == null) {
                listener.onError(
                    400,
                    "Foto toko diperlukan"
                )
                return
            }
            if (name == "") {
                listener.onError(
                    400,
                    "Nama diperlukan"
                )
                return
            }
            if (ownerName == "") {
                listener.onError(
                    400,
                    "Nama Pemilik diperlukan"
                )
                return
            }
            if (mobilePhone == "") {
                listener.onError(
                    400,
                    "Handphone diperlukan"
                )
                return
            }
            if (provinceId == 0) {
                listener.onError(
                    400,
                    "Propinsi diperlukan"
                )
                return
            }
            if (cityId == 0) {
                listener.onError(
                    400,
                    "Kota diperlukan"
                )
                return
            }
            // A latitude of exactly 0.0 is read as "no location chosen", and the check looks only
            // at latitude.
            if (latitude == 0.0) {
                listener.onError(
                    400,
                    "Lokasi toko diperlukan"
                )
                return
            }
            // Each text value becomes its own text/plain part. Numbers go through toString, so a
            // latitude of -6.2 is sent as "-6.2". The token and IMEI are read from User each time
            // submit is called.
            val tokenMultipart = RequestBody.create(
                MediaType.parse("text/plain"), User.getToken(context)
            )
            val imeiMultipart = RequestBody.create(
                MediaType.parse("text/plain"), User.getIMEI(context)
            )
            val nameMultipart = RequestBody.create(
                MediaType.parse("text/plain"), name
            )
            val ownerNameMultipart = RequestBody.create(
                MediaType.parse("text/plain"), ownerName
            )
            val phoneMultipart = RequestBody.create(
                MediaType.parse("text/plain"), phone
            )
            val mobilePhoneMultipart = RequestBody.create(
                MediaType.parse("text/plain"), mobilePhone
            )
            val latitudeMultipart = RequestBody.create(
                MediaType.parse("text/plain"),  latitude.toString()
            )
            val longitudeMultipart = RequestBody.create(
                MediaType.parse("text/plain"),  longitude.toString()
            )
            // The input coordinates are sent next to latitude and longitude as separate fields and
            // pass no validation of their own.
            val inputLatitudeMultipart = RequestBody.create(
                MediaType.parse("text/plain"),  inputLatitude.toString()
            )
            val inputLongitudeMultipart = RequestBody.create(
                MediaType.parse("text/plain"),  inputLongitude.toString()
            )
            val storeCategoryIdMultipart = RequestBody.create(
                MediaType.parse("text/plain"), storeCategoryId.toString()
            )
            val descriptionMultipart = RequestBody.create(
                MediaType.parse("text/plain"), description
            )
            val provinceIdMultipart = RequestBody.create(
                MediaType.parse("text/plain"), provinceId.toString()
            )
            val cityIdMultipart = RequestBody.create(
                MediaType.parse("text/plain"), cityId.toString()
            )
            val districtIdMultipart = RequestBody.create(
                MediaType.parse("text/plain"), districtId.toString()
            )
            val addressMultipart = RequestBody.create(
                MediaType.parse("text/plain"), address
            )
            val addressDescriptionMultipart = RequestBody.create(
                MediaType.parse("text/plain"), addressDescription
            )
            // The URI's path component is used as a path on the local filesystem to open the
            // picture file.
            val imageFile = File(pictureUri.path)
            val imageMultipart = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                imageFile
            )
            // The server receives the file under the form field "image", with the file's own name
            // as the filename.
            val imagePart = MultipartBody.Part.createFormData(
                "image",
                imageFile.name,
                imageMultipart
            )
            // A new service proxy is built from the shared client on every call. The !! throws if
            // getClient returns null.
            val retrofit = APIClient.getClient()!!
            val service = retrofit.create(APIService::class.java)
            val call = service.submitStore(
                tokenMultipart,
                imeiMultipart,
                nameMultipart,
                ownerNameMultipart,
                phoneMultipart,
                mobilePhoneMultipart,
                latitudeMultipart,
                longitudeMultipart,
                inputLatitudeMultipart,
                inputLongitudeMultipart,
                storeCategoryIdMultipart,
                descriptionMultipart,
                provinceIdMultipart,
                cityIdMultipart,
                districtIdMultipart,
                addressMultipart,
                addressDescriptionMultipart,
                imagePart
            )
            // enqueue sends the request in the background and invokes exactly one of the two
            // callbacks later.
            call.enqueue(object : Callback<Store>{
                // A transport failure, such as no connection or a timeout, has no HTTP status, so
                // it is reported as 400 with the throwable's message. If that message is null,
                // "Unknown error" is used instead.
                override fun onFailure(call: Call<Store>?, t: Throwable) {
                    listener.onError(
                        400,
                        t.localizedMessage ?: "Unknown error"
                    )
                }

                override fun onResponse(call: Call<Store>?, response: Response<Store>) {
                    // isSuccessful covers 2xx codes only, and the body is expected to deserialize
                    // into a Store.
                    if (response.isSuccessful){
                        listener.onSuccess(response.body()!!)
                    } else {
                        // The error body is expected to be JSON with a "message" key. For example,
                        // a 422 response carrying {"message":"x"} gives onError(422, "x"). If the
                        // body is not JSON or lacks the key, the parse or getString throws, and
                        // the real code is reported with "Unknown error".
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                val jObjError = JSONObject(errorBody.string())
                                listener.onError(
                                    response.code(),
                                    jObjError.getString("message")
                                )
                            } catch (exception : Exception) {
                                listener.onError(
                                    response.code(),
                                    "Unknown error"
                                )
                            }
                        } else {
                            listener.onError(
                                response.code(),
                                "Unknown error"
                            )
                        }
                    }
                }
            })
        }

        // fetch sends the store id with the token and IMEI, without validating the id first. It
        // then handles the response exactly as submit does.
        @JvmStatic
        fun fetch(
            context : Context,
            storeId : Int,
            listener: OnFetchListener
        ) {
            val retrofit = APIClient.getClient()!!
            val service = retrofit.create(APIService::class.java)
            val call = service.detailStore(
                storeId,
                User.getToken(context),
                User.getIMEI(context)
            )
            call.enqueue(object : Callback<Store>{
                override fun onFailure(call: Call<Store>?, t: Throwable) {
                    listener.onError(
                        400,
                        t.localizedMessage ?: "Unknown error"
                    )
                }

                override fun onResponse(call: Call<Store>?, response: Response<Store>) {
                    if (response.isSuccessful){
                        listener.onSuccess(response.body()!!)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                val jObjError = JSONObject(errorBody.string())
                                listener.onError(
                                    response.code(),
                                    jObjError.getString("message")
                                )
                            } catch (exception : Exception) {
                                listener.onError(
                                    response.code(),
                                    "Unknown error"
                                )
                            }
                        } else {
                            listener.onError(
                                response.code(),
                                "Unknown error"
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * The listener gets either onSuccess with the created Store or onError with a status code and
     * message, never both for one call.
     */
    interface OnSubmitListener {
        fun onSuccess(store: Store)
        fun onError(statusCode: Int, message: String)
    }

    /**
     * This interface has the same shape as OnSubmitListener but is a separate type, so one caller
     * can implement both and tell the two results apart.
     */
    interface OnFetchListener {
        fun onSuccess(store: Store)
        fun onError(statusCode: Int, message: String)
    }
}
