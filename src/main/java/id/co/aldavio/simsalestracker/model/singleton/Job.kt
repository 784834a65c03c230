/*
 * Loads the job for the user, identified by token and IMEI, and reports it through
 * OnFetchListener. On success the job's configuration is saved to preferences before the listener
 * receives the job, so listener code can already read the stored configuration. Errors pass on the
 * message field of a JSON error body, or a fixed text when there is no body or it cannot be read.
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

class Job {

    @SerializedName("name")
    var name : String = ""

    @SerializedName("configuration")
    var configuration : JobConfiguration = JobConfiguration()

    interface OnFetchListener {
        fun onSuccess(job: Job)
        fun onError(statusCode : Int, message : String)
    }

    companion object {

        @JvmStatic fun fetch(context : Context, listener: OnFetchListener) {

            val client = APIClient.getClient()!!

            val service = client.create(APIService::class.java)
            val call = service.getJob(User.getToken(context), User.getIMEI(context))

            call.enqueue(object : Callback<Job> {

                override fun onResponse(call: Call<Job>?, response: Response<Job>) {
                    if (response.isSuccessful) {
                        // A successful reply with no body throws here, so neither savePref nor the
                        // listener runs.
                        val job = response.body()!!

                        // Save job configuration to preference
                        job.configuration.savePref(context)

                        listener.onSuccess(job)

                    } else { // Error
                        /** The server responded with error body */
                        val errorBody = response.errorBody()
                        if (errorBody != null) {

                            try {

                                val json = JSONObject(errorBody.string())
                                listener.onError(response.code(), json.getString("message"))

                            } catch (e : Exception) {

                                // An error body that is not JSON, or that has no message field, is
                                // reported as Get Job Failed with the HTTP code.
                                listener.onError(response.code(),"Get Job Failed")

                            }

                        }  else {
                    /** The server responded with an unidentified error body */
                            listener.onError(response.code(),"Unknown error")

                        }
                    }
                }

                override fun onFailure(call: Call<Job>?, t: Throwable) {

                    /** There is no response (Likely no internet connection) */

                    listener.onError(400,t.toString())
                }
            })
        }

    }


}
