/*
 * One choice of a question; Gson fills it, and callers cannot set it.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class SurveyQuestionOption {
    @SerializedName("id")
    var id = 0
        private set

    @SerializedName("option")
    val option = ""
}
