/*
 * Holds one competitor transaction as Gson maps it from the server's JSON, and sends it back as a
 * multipart form. submit checks for a product and turns each scalar field into a text part. It
 * then adds the image files found on disk, and the nested details with their inventories and
 * images, as indexed keys, and posts everything in one asynchronous request. fetch loads a
 * transaction by id. Both methods report through a listener: onSuccess on a 2xx status, otherwise
 * onError with a status code and a message.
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

class CompetitorTransaction () {
    @SerializedName("id")
    var id:Int = 0

    @SerializedName("price")
    var price:Int = 0

    @SerializedName("no")
    var no:String = ""

    /**
     * Only this product's id is sent by submit, which rejects the transaction while that id is
     * still 0.
     */
    @SerializedName("product")
    var product:Product = Product()

    @SerializedName("date_time")
    var dateTime:DateTime = DateTime()

    @SerializedName("images")
    var images: ArrayList<String> = ArrayList()

    @SerializedName("details")
    var details:ArrayList<CompetitorTransactionDetail> = ArrayList()

    /**
     * Returns early through onError with 400 and makes no request when no product is set (id 0);
     * otherwise the outcome arrives later on the listener, not from this method.
     */
    fun submit( context: Context, assignmentId:Int, listener: OnSubmitListener){
        if(this.product.id == 0){
            listener.onError(400,"Product is requreid")
            return
        }
        // Each form field becomes its own text/plain part, and the token and IMEI come from User.
        val token = RequestBody.create(MediaType.parse("text/plain"),User.getToken(context))
        val imeiNumber = RequestBody.create(MediaType.parse("text/plain"),User.getIMEI(context))
        val reqAssignmentId = RequestBody.create(MediaType.parse("text/plain"),assignmentId.toString())
        val reqId = RequestBody.create(MediaType.parse("text/plain"),this.id.toString())
        val reqProductId = RequestBody.create(MediaType.parse("text/plain"), product.id.toString())
        val reqPrice = RequestBody.create(MediaType.parse("text/plain"),this.price.toString())


        // reqImages holds a flag part per sent image and reqImagesFile the matching file parts,
        // both keyed by the same imageIndex.
        var reqImages:HashMap<String,RequestBody> = HashMap()
        var reqImagesFile:ArrayList<MultipartBody.Part> = ArrayList<MultipartBody.Part>()
        // Counts only files that exist, so indexes stay dense: with three URIs whose second file
        // is missing, the keys sent are Images[0] and Images[1], not [0] and [2].
        var imageIndex = 0
        for (index in 0 until images.size){
            val imageUri = Uri.parse(images.get(index))
            // The URI's path is read as a local file path, and items whose file is not on disk are
            // skipped without any error.
            val fimage = File(imageUri.path)
            if (fimage.exists()) {
                var reqImagesKey = "Images[${imageIndex.toString()}]"
                var reqImagesValue = RequestBody.create(MediaType.parse("text/plain"), "1")
                reqImages.put(reqImagesKey,reqImagesValue)

                var requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), fimage)
                var multipartImage: MultipartBody.Part = MultipartBody.Part.createFormData("ImagesFile[${imageIndex.toString()}]", fimage.name, requestFile)
                reqImagesFile.add(multipartImage)

                imageIndex++
            }
        }


        // All detail fields share one map, with bracketed keys such as
        // CompetitorDetails[0][inventories][1][box_qty] that encode the nesting of details and
        // inventories.
        var reqDetails:HashMap<String,RequestBody> = HashMap()
        var reqDetailsFile:ArrayList<MultipartBody.Part> = ArrayList<MultipartBody.Part>()
        // Detail indexes follow list positions directly, since every detail is sent whether or not
        // it has images.
        for(indexDetail in 0 until this.details.size){
            val reqDetailsIdKey = "CompetitorDetails[${indexDetail.toString()}][id]"
            val reqDetailsIdValue = RequestBody.create(MediaType.parse("text/plain"), this.details.get(indexDetail).id.toString())
            reqDetails.put(reqDetailsIdKey, reqDetailsIdValue)

            val reqDetailsCompetitorNameKey = "CompetitorDetails[${indexDetail.toString()}][competitor_name]"
            val reqDetailsCompetitorNameValue = RequestBody.create(MediaType.parse("text/plain"), this.details.get(indexDetail).competitorName)
            reqDetails.put(reqDetailsCompetitorNameKey, reqDetailsCompetitorNameValue)

            val reqDetailsMerkKey = "CompetitorDetails[${indexDetail.toString()}][merk]"
            val reqDetailsMerkValue = RequestBody.create(MediaType.parse("text/plain"), this.details.get(indexDetail).merk)
            reqDetails.put(reqDetailsMerkKey, reqDetailsMerkValue)

            val reqDetailsPriceKey = "CompetitorDetails[${indexDetail.toString()}][price]"
            val reqDetailsPriceValue = RequestBody.create(MediaType.parse("text/plain"), this.details.get(indexDetail).price.toString())
            reqDetails.put(reqDetailsPriceKey, reqDetailsPriceValue)

            for(indexInventory in 0 until this.details.get(indexDetail).inventories.size) {
                val reqDetailsInventoriesLocationIdKey =
                    "CompetitorDetails[${indexDetail.toString()}][inventories][${indexInventory.toString()}][location_id]"
                val reqDetailsInventoriesLocationIdValue = RequestBody.create(
                    MediaType.parse("text/plain"),
                    this.details.get(indexDetail).inventories.get(indexInventory).locationId.toString()
                )
                reqDetails.put(
                    reqDetailsInventoriesLocationIdKey,
                    reqDetailsInventoriesLocationIdValue
                )

                val reqDetailsInventoriesUnitQtyKey =
                    "CompetitorDetails[${indexDetail.toString()}][inventories][${indexInventory.toString()}][unit_qty]"
                val reqDetailsInventoriesUnitQtyValue = RequestBody.create(
                    MediaType.parse("text/plain"),
                    this.details.get(indexDetail).inventories.get(indexInventory).unitQty.toString()
                )
                reqDetails.put(
                    reqDetailsInventoriesUnitQtyKey,
                    reqDetailsInventoriesUnitQtyValue
                )

                val reqDetailsInventoriesBoxQtyKey =
                    "CompetitorDetails[${indexDetail.toString()}][inventories][${indexInventory.toString()}][box_qty]"
                val reqDetailsInventoriesBoxQtyValue = RequestBody.create(
                    MediaType.parse("text/plain"),
                    this.details.get(indexDetail).inventories.get(indexInventory).boxQty.toString()
                )
                reqDetails.put(
                    reqDetailsInventoriesBoxQtyKey,
                    reqDetailsInventoriesBoxQtyValue
                )
            }

            // Restarts at 0 for each detail and, like imageIndex, advances only for existing
            // files; the flag goes under CompetitorDetails[d][images][i] while the file goes under
            // ImagesDetail[d][i].
            var indexDetailImage = 0
            for (indexImage in 0 until this.details.get(indexDetail).images.size){
                val imageUri = Uri.parse(this.details.get(indexDetail).images.get(indexImage))
                val fimage = File(imageUri.path)
                if (fimage.exists()) {
                    var reqImagesKey = "CompetitorDetails[${indexDetail.toString()}][images][${indexDetailImage.toString()}]"
                    var reqImagesValue = RequestBody.create(MediaType.parse("text/plain"), "1")
                    reqDetails.put(reqImagesKey,reqImagesValue)

                    var requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), fimage)
                    var multipartImage: MultipartBody.Part = MultipartBody.Part.createFormData("ImagesDetail[${indexDetail.toString()}][${indexDetailImage.toString()}]", fimage.name, requestFile)
                    reqDetailsFile.add(multipartImage)

                    indexDetailImage++
                }
            }
        }

        // getClient is asserted non-null, so a null client throws here before any request is made.
        var apiService = APIClient.getClient()!!.create(APIService::class.java)
        apiService.postCompetitorTransaction(
            token,
            imeiNumber,
            reqAssignmentId,
            reqId,
            reqProductId,
            reqPrice,
            reqImages,
            reqImagesFile,
            reqDetails,
            reqDetailsFile
        )
            .enqueue(object: Callback<Void> {
                override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                    // Any 2xx status counts as success, and the Void body is not read.
                    if(response.isSuccessful){
                        listener.onSuccess()
                    } else{
                        // The error body is parsed as JSON with a message field; a body that is
                        // not JSON or lacks message falls back to Unknown error with the real
                        // status code.
                        if(response.errorBody() != null) {
                            try {
                                var errorBody = JSONObject(response.errorBody()!!.string())
                                listener.onError(response.code(), errorBody.getString("message"))
                            }catch (e:Exception){
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else{
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                // Network failures carry no HTTP status and are reported as 400, the same code as
                // the missing-product check, so callers cannot tell the two apart by code alone.
                override fun onFailure(call: Call<Void>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
    }

    /**
     * Callback for fetch that receives the transaction Gson built from the response body.
     */
    interface OnFetchListener{
        fun onSuccess(competitorTransaction: CompetitorTransaction)
        fun onError(statusCode:Int, message:String)
    }

    interface OnSubmitListener{
        fun onSuccess()
        fun onError(statusCode:Int, message:String)
    }

    companion object{
        /**
         * Loads one transaction by id with the stored token and IMEI, and can be called as a
         * static method from Java.
         */
        @JvmStatic
        fun fetch(competitorTransactionId:Int, context: Context, listener: OnFetchListener){
            val apiClient = APIClient.getClient()!!
            apiClient.create(APIService::class.java).detailCompetitorTransaction(competitorTransactionId,User.getToken(context),User.getIMEI(context)).enqueue(object:
                Callback<CompetitorTransaction>{
                override fun onResponse(call: Call<CompetitorTransaction>?, response: Response<CompetitorTransaction>) {
                    if(response.isSuccessful){
                        // The body is asserted non-null, so a successful reply must carry a
                        // transaction.
                        listener.onSuccess(response.body()!!)
                    }else{
                        if(response.errorBody() != null) {
                            try {
                                var errorBody = JSONObject(response.errorBody()!!.string())
                                listener.onError(response.code(), errorBody.getString("message"))
                            }catch (e:Exception){
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else{
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<CompetitorTransaction>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }

        const val PICTURE_DIMENSION_WIDTH = 100
        const val PICTURE_DIMENSION_HEIGHT = 100
    }
}
