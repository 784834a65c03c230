/*
 * Holds a customer as Gson reads it from the server's JSON, and its companion sends a customer's
 * profile answers to the server. Both submit paths first check required profiles locally. They
 * then turn the list into form fields keyed by profile id and enqueue an asynchronous Retrofit
 * call, built from APIClient and APIService, with the token and IMEI from User. The caller gets
 * the outcome only through OnSubmitListener: a parsed Customer, or a status code with a message.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import org.joda.time.DateTime
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every property has a default and the class has a no-argument constructor, so Gson leaves the
 * default in place for any key missing from the JSON.
 */
class Customer {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("username")
    var username = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("ktp")
    var ktp = ""

    /**
     * The default is the time at which the object is built, not a value read from the server.
     */
    @SerializedName("birthday")
    var birthday = DateTime()

    @SerializedName("profiles")
    var profiles = ArrayList<CustomerProfile>()

    /**
     * Each submit makes exactly one call on this listener. It calls onError for a local validation
     * failure, a transport failure or a non-2xx reply, and onSuccess otherwise.
     */
    interface OnSubmitListener {
        fun onSuccess(customer: Customer)
        fun onError(statusCode: Int, message: String)
    }

    companion object {
        @JvmStatic
        fun submit(context: Context, profiles: ArrayList<CustomerProfile>, listener: OnSubmitListener) {
            // Validation covers the whole list before any request is built, so nothing is sent
            // when a required value is empty. Only the first failing profile in list order is
            // reported, with a fixed status of 400.
            for (a in 0 until profiles.size) {
                // Only the value 1 counts as required, and a value of only spaces is not empty, so
                // it passes.
                if (profiles[a].isRequired() == 1) {
                    if (profiles[a].value == "") {
                        listener.onError(400, "${profiles[a].name} is required")
                        return
                    }
                }
            }

            val field = HashMap<String, String>()
            // Each profile becomes one form key: id 7 with value abc gives Profiles[7]=abc. Two
            // profiles with the same id leave only the later value, and an empty list sends no
            // fields.
            for (a in 0 until profiles.size) {
                field.put("Profiles[${profiles[a].id}]", profiles[a].value)
            }

            val client = APIClient.getClient()
            val service = client!!.create(APIService::class.java)
            // enqueue returns at once, so submit returns before the listener is called.
            service.submitCustomer(User.getToken(context), User.getIMEI(context), field)
                    .enqueue(
                            object : Callback<Customer> {
                                override fun onFailure(call: Call<Customer>?, t: Throwable) {
                                    // A failure with no HTTP reply is reported as 400 with the
                                    // exception's message.
                                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                                }

                                override fun onResponse(call: Call<Customer>?, response: Response<Customer>) {
                                    if (response.isSuccessful) {
                                        listener.onSuccess(response.body()!!)
                                    } else {
                                        //error
                                        val errorBody = response.errorBody()
                                        if (errorBody != null) {
                                            try {
                                                // string() reads the error body once. A 422 reply
                                                // with {"message":"Invalid"} gives onError(422,
                                                // "Invalid"), while a body that is not JSON, or has
                                                // no message key, throws and falls to the generic
                                                // message.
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
         * Uses the same checks, field layout and reply handling as submit, and also passes storeId
         * to submitStoreCustomer so the request is tied to that store.
         */
        @JvmStatic
        fun submitForStore(context: Context, storeId: Int, profiles: ArrayList<CustomerProfile>, listener: OnSubmitListener) {
            for (a in 0 until profiles.size) {
                if (profiles[a].isRequired() == 1) {
                    if (profiles[a].value == "") {
                        listener.onError(400, "${profiles[a].name} is required")
                        return
                    }
                }
            }

            val field = HashMap<String, String>()
            for (a in 0 until profiles.size) {
                field.put("Profiles[${profiles[a].id}]", profiles[a].value)
            }

            val client = APIClient.getClient()
            val service = client!!.create(APIService::class.java)
            service.submitStoreCustomer(User.getToken(context), User.getIMEI(context), storeId, field)
                    .enqueue(
                            object : Callback<Customer> {
                                override fun onFailure(call: Call<Customer>?, t: Throwable) {
                                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                                }

                                override fun onResponse(call: Call<Customer>?, response: Response<Customer>) {
                                    if (response.isSuccessful) {
                                        listener.onSuccess(response.body()!!)
                                    } else {
                                        //error
                                        val errorBody = response.errorBody()
                                        if (errorBody != null) {
                                            try {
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
    }
}
