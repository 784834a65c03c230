/*
 * One survey question read by Gson. questionType matches the TYPE constants, and submit sends
 * answer under answers[id].
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class SurveyQuestion {
    @SerializedName("id")
    var id = 0

    @SerializedName("question_type")
    var questionType = 0

    @SerializedName("question")
    var question = ""

    @SerializedName("options")
    var options = ArrayList<SurveyQuestionOption>()

    @SerializedName("answer")
    var answer = ""

    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_CHECKBOX = 1
        const val TYPE_RADIOBOX = 2
    }
}
