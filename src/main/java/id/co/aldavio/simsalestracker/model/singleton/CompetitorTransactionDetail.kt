/*
 * Holds one competitor entry of a competitor transaction: name, merk, price, per-location stock
 * counts and image paths, which CompetitorTransaction.submit flattens into indexed form keys.
 * delete removes one detail on the server by id, sending the stored token and IMEI. It reports to
 * OnDeleteListener: onSuccess on a 2xx status, otherwise onError with the status and a message.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class CompetitorTransactionDetail () {
    @SerializedName("id")
    var id:Int = 0

    @SerializedName("price")
    var price:Int = 0

    @SerializedName("competitor_name")
    var competitorName:String = ""

    @SerializedName("merk")
    var merk:String = ""

    @SerializedName("inventories")
    var inventories: ArrayList<CompetitorTransactionDetailInventory> = ArrayList()

    @SerializedName("images")
    var images: ArrayList<String> = ArrayList()

    interface OnDeleteListener{
        fun onSuccess()
        fun onError(statusCode:Int, message:String)
    }

    companion object{
        /**
         * The result comes only through the listener once the asynchronous request completes.
         */
        @JvmStatic
        fun delete(competitorTransactionDetailId:Int, context: Context, listener: OnDeleteListener){
            val apiClient = APIClient.getClient()!!
            apiClient.create(APIService::class.java).deleteCompetitorTransactionDetail(competitorTransactionDetailId, User.getToken(context),User.getIMEI(context))
                .enqueue(object: Callback<Void> {
                    override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                        if(response.isSuccessful){
                            listener.onSuccess()
                        }else{
                            if(response.errorBody() != null) {
                                try {
                                    var errorBody = JSONObject(response.errorBody()!!.string())
                                    listener.onError(response.code(), errorBody.getString("message"))
                                }catch (e:Exception){
                                    // When the error body cannot be read as JSON with a message,
                                    // this branch reports Login Failed with the real status code,
                                    // unlike the Unknown error used elsewhere.
                                    listener.onError(response.code(), "Login Failed")
                                }
                            } else{
                                listener.onError(response.code(), "Unknown error")
                            }
                        }
                    }

                    // Network failures carry no HTTP status and are reported as 400.
                    override fun onFailure(call: Call<Void>?, t: Throwable) {
                        listener.onError(400, t.localizedMessage ?: "Unknown error")
                    }
                })
        }
    }
}
