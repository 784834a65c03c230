/*
 * Runs the same submit and fetch flow as Survey, but against the store-survey endpoints
 * answerSurveyStore and detailSurveyStore, keyed by a store survey id. It inherits Survey's fields
 * and its OnSubmitListener and OnFetchListener. A companion object is not inherited, so
 * SurveyStore.submit and Survey.submit are separate functions.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adds no fields. A store survey has the same JSON shape as a survey.
 */
class SurveyStore : Survey() {

    companion object {
        @JvmStatic
        fun submit(context: Context, surveyStoreId: Int, answers:ArrayList<SurveyQuestion>, listener: OnSubmitListener){
            // Each answer is sent as a form field keyed answers[<questionId>]
            val formData:HashMap<String, String> = HashMap()
            // Builds the same answers[<questionId>] keys as Survey.submit, so an id that repeats
            // keeps only its last answer.
            for (i in 0 until answers.size) {
                formData["answers[${answers[i].id}]"] = answers[i].answer
            }

            // Besides the token and IMEI from User, the request needs only the store survey id and
            // the form map.
            val call = APIClient.getClient()!!.create(APIService::class.java)
                .answerSurveyStore(User.getToken(context), User.getIMEI(context), surveyStoreId, formData)

            call.enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>?, t: Throwable) {
                    // Any throwable without a response is reported as 400, along with its
                    // localized message or "Unknown error".
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                    if (response.isSuccessful) {
                        listener.onSuccess()
                    } else if (response.errorBody() != null) {
                        try {
                            // string() reads the error body once; anything other than JSON with a
                            // "message" key ends in "Unknown error".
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
        fun fetch(context: Context, surveyStoreId: Int, listener: OnFetchListener){
            val call = APIClient.getClient()!!.create(APIService::class.java)
                .detailSurveyStore(surveyStoreId, User.getToken(context), User.getIMEI(context))

            // The callback is typed to Survey, so the listener receives a plain Survey object, not
            // a SurveyStore.
            call.enqueue(object: Callback<Survey> {
                override fun onFailure(call: Call<Survey>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }

                override fun onResponse(call: Call<Survey>?, response: Response<Survey>) {
                    if (response.isSuccessful) {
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
