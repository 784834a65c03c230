/*
 * Holds a survey that Gson fills from JSON by the SerializedName keys, and its companion sends
 * answers and loads a survey over Retrofit. Both calls build an APIService from APIClient, pass
 * the token and IMEI that User reads from the context, and enqueue the request without blocking.
 * The result goes to a listener: success, or an HTTP status with the server's "message" field.
 * When no response arrives at all, the listener gets code 400.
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
 * Open so that SurveyStore can reuse these fields and listener interfaces.
 */
open class Survey {

    @SerializedName("id")
    var id = 0

    @SerializedName("title")
    var title = ""

    /**
     * Starts as the moment the object is built, and stays so when the JSON has no date_time.
     */
    @SerializedName("date_time")
    var dateTime = DateTime()

    @SerializedName("question_count")
    var questionCount = 0

    @SerializedName("answer_count")
    var answerCount = 0

    @SerializedName("target")
    var target = 0

    @SerializedName("questions")
    var questions = ArrayList<SurveyQuestion>()

    interface OnSubmitListener {
        fun onSuccess()
        // statusCode is the HTTP status, or 400 when the request got no response.
        fun onError(statusCode:Int, message:String)
    }

    interface OnFetchListener {
        fun onSuccess(survey: Survey)
        fun onError(statusCode:Int, message:String)
    }

    companion object {
        @JvmStatic
        fun submit(context: Context, surveyId: Int, answers:ArrayList<SurveyQuestion>, listener: OnSubmitListener){
            // Each answer is sent as a form field keyed answers[<questionId>]
            val formData:HashMap<String, String> = HashMap()
            // For answers with ids 5 and 7 this gives the keys answers[5] and answers[7]. A
            // repeated id overwrites the earlier entry, and an empty list sends an empty form.
            for (i in 0 until answers.size) {
                formData["answers[${answers[i].id}]"] = answers[i].answer
            }

            // The !! throws at once if getClient returns null, before any listener call.
            val call = APIClient.getClient()!!.create(APIService::class.java)
                .answerSurvey(User.getToken(context), User.getIMEI(context), surveyId, formData)

            call.enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>?, t: Throwable) {
                    // A transport failure uses the fixed code 400, which callers cannot tell apart
                    // from a real HTTP 400.
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                    // isSuccessful covers status codes 200 to 299.
                    if (response.isSuccessful) {
                        listener.onSuccess()
                    } else if (response.errorBody() != null) {
                        try {
                            // The error body must be JSON with a "message" key. Malformed JSON or
                            // a missing key falls to the catch below.
                            val error = JSONObject(response.errorBody()!!.string())
                            listener.onError(response.code(), error.getString("message"))
                        } catch (e: Exception) {
                            listener.onError(response.code(), "Unknown error")
                        }
                    } else {
                        listener.onError(response.code(), "Unknown error")
                    }
                }
            })
        }

        @JvmStatic
        fun fetch(context: Context, surveyId: Int, listener: OnFetchListener) {
            val call = APIClient.getClient()!!.create(APIService::class.java)
                .detailSurvey(surveyId, User.getToken(context), User.getIMEI(context))

            call.enqueue(object: Callback<Survey>{
                override fun onFailure(call: Call<Survey>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

                override fun onResponse(call: Call<Survey>?, response: Response<Survey>) {
                    if (response.isSuccessful) {
                        // The returned object is always a Survey built by Gson, with the questions
                        // nested in it.
                        listener.onSuccess(response.body()!!)
                    } else if (response.errorBody() != null) {
                        try {
                            val error = JSONObject(response.errorBody()!!.string())
                            listener.onError(response.code(), error.getString("message"))
                        } catch (e: Exception) {
                            listener.onError(response.code(), "Unknown error")
                        }
                    } else {
                        listener.onError(response.code(), "Unknown error")
                    }
                }
            })
        }
    }
}
