/*
 * Fetches customers from the server through Retrofit and delivers them to an OnFetchListener,
 * adding display rows to each customer first. Both fetch overloads send the user's token and IMEI
 * with the offset and filter. One asks for all customers and the other is limited to a store id,
 * and each enqueues the call so the result comes back through a callback. On success the
 * deserialized customers are copied into a new list, and each gets three labeled CustomerProfile
 * entries built from its own name, ktp and birthday fields. Error responses and transport failures
 * are turned into onError calls with a status code and message.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.singleton.Customer
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import id.co.aldavio.simsalestracker.model.singleton.User
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.jvm.JvmStatic

class Customers {

    /**
     * Gets either the enriched customer list or a status code and message. Listener code runs from
     * the Retrofit callback, after fetch has returned.
     */
    interface OnFetchListener {
        fun onSuccess(customers: ArrayList<Customer>)
        fun onError(statusCode: Int, message: String)
    }

    companion object {

        /**
         * offset and filter go to getCustomers unchanged, and the server decides what they select.
         * The !! on getClient throws before any request is made if no client is returned.
         */
        @JvmStatic
        fun fetch(context: Context, offset: Int, filter: String, listener: OnFetchListener) {
            val apiClient = APIClient.getClient()!!

            apiClient.create(APIService::class.java).getCustomers(
                User.getToken(context),
                User.getIMEI(context), offset, filter
            ).enqueue(object : Callback<ArrayList<Customer>> {

                override fun onResponse(
                    call: Call<ArrayList<Customer>>?,
                    response: Response<ArrayList<Customer>>
                ) {
                    // Only codes 200 to 299 enter this branch. The !! below requires a body and
                    // throws on a null one, which skips the listener.
                    if (response.isSuccessful) {
                        val customers = ArrayList<Customer>()
                        customers.addAll(response.body()!!)

                        // Each customer gets three rows appended after any profiles it already
                        // holds, in the fixed order Nama, No. KTP, Tanggal Lahir. A list of two
                        // customers therefore gains six new CustomerProfile objects, three at the
                        // end of each customer's profiles.
                        for (i in customers.indices) {
                            val nameProfile = CustomerProfile()
                            nameProfile.name = "Nama"
                            nameProfile.value = customers[i].name
                            customers[i].profiles.add(nameProfile)

                            val ktpProfile = CustomerProfile()
                            ktpProfile.name = "No. KTP"
                            ktpProfile.value = customers[i].ktp
                            customers[i].profiles.add(ktpProfile)

                            val birthdayProfile = CustomerProfile()
                            birthdayProfile.name = "Tanggal Lahir"
                            // The Joda pattern dd MMMM yyyy gives a two-digit day, the full month
                            // name in the default locale and a four-digit year, so 5 March 1990
                            // prints as 05 March 1990 under an English locale.
                            birthdayProfile.value =
                                DateTimeFormat.forPattern("dd MMMM yyyy")
                                    .print(customers[i].birthday)
                            customers[i].profiles.add(birthdayProfile)
                        }

                        // The listener receives the same Customer objects the response
                        // deserialized, now carrying the added rows.
                        listener.onSuccess(customers)

                    } else {

                        // An error body that is not JSON with a "message" field is reported as
                        // "Unknown error".
                        if (response.errorBody() != null) {
                            // string() reads the error body in full. A read failure, or a
                            // JSONException from parsing or from a missing message key, is caught
                            // here.
                            try {
                                val errorBody =
                                    JSONObject(response.errorBody()!!.string())

                                listener.onError(
                                    response.code(),
                                    errorBody.getString("message")
                                )
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }

                        } else {

                            listener.onError(
                                response.code(),
                                "Unknown error"
                            )

                        }

                    }
                }

                // Reached when no HTTP response arrives, such as after a network or conversion
                // error. 400 is reported, so the code alone does not tell this case apart from a
                // real 400 response.
                override fun onFailure(call: Call<ArrayList<Customer>>?, t: Throwable) {
                    listener.onError(
                        400,
                        t.localizedMessage ?: "Unknown error"
                    )
                }

            })

        }

        /**
         * Store-limited overload: storeId is sent to getStoreCustomers along with offset and
         * filter. The response goes through the same row building and error handling as the other
         * fetch.
         */
        @JvmStatic
        fun fetch(
            context: Context,
            storeId: Int,
            offset: Int,
            filter: String,
            listener: OnFetchListener
        ) {
            val apiClient = APIClient.getClient()!!

            apiClient.create(APIService::class.java).getStoreCustomers(
                User.getToken(context),
                User.getIMEI(context), storeId, offset, filter
            ).enqueue(object : Callback<ArrayList<Customer>> {

                override fun onResponse(
                    call: Call<ArrayList<Customer>>?,
                    response: Response<ArrayList<Customer>>
                ) {
                    if (response.isSuccessful) {
                        val customers = ArrayList<Customer>()
                        customers.addAll(response.body()!!)

                        // Repeats the three appended rows from the other overload. A change to the
                        // labels or the date pattern has to be made in both loops to keep the two
                        // lists alike.
                        for (i in customers.indices) {
                            val nameProfile = CustomerProfile()
                            nameProfile.name = "Nama"
                            nameProfile.value = customers[i].name
                            customers[i].profiles.add(nameProfile)

                            val ktpProfile = CustomerProfile()
                            ktpProfile.name = "No. KTP"
                            ktpProfile.value = customers[i].ktp
                            customers[i].profiles.add(ktpProfile)

                            val birthdayProfile = CustomerProfile()
                            birthdayProfile.name = "Tanggal Lahir"
                            birthdayProfile.value =
                                DateTimeFormat.forPattern("dd MMMM yyyy")
                                    .print(customers[i].birthday)
                            customers[i].profiles.add(birthdayProfile)
                        }

                        listener.onSuccess(customers)

                    } else {

                        // A message-less, non-JSON or absent error body yields Unknown error,
                        // while the real status code is still passed on.
                        if (response.errorBody() != null) {
                            try {
                                val errorBody =
                                    JSONObject(response.errorBody()!!.string())

                                listener.onError(
                                    response.code(),
                                    errorBody.getString("message")
                                )
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }

                        } else {

                            listener.onError(
                                response.code(),
                                "Unknown error"
                            )

                        }

                    }
                }

                // Example: a dropped connection whose throwable has no localized message arrives
                // as onError(400, "Unknown error").
                override fun onFailure(call: Call<ArrayList<Customer>>?, t: Throwable) {
                    listener.onError(
                        400,
                        t.localizedMessage ?: "Unknown error"
                    )
                }

            })

        }

    }

}
