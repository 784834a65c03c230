/*
 * Renders the options of one question as checkboxes or radio buttons, depending on questionType.
 * It preselects them from the answer string and sends each user change upward as a string. The
 * answer passed to the constructor never changes during this adapter's life. Every bind parses it
 * again to decide whether its row's option is checked.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.SurveyQuestion
import id.co.aldavio.simsalestracker.model.singleton.SurveyQuestionOption
import kotlinx.android.synthetic.main.model_survey_question_option.view.*

class SurveyQuestionOptionAdapter(
    private val surveyQuestionOptions : ArrayList<SurveyQuestionOption>,
    private val questionType : Int,
    private val answer : String,
    private val answeredListener: OnAnsweredListener
    ) : RecyclerView.Adapter<SurveyQuestionOptionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate
            (R.layout.model_survey_question_option, parent, false))

    override fun getItemCount(): Int {
        return surveyQuestionOptions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(surveyQuestionOptions[position], questionType, answer, answeredListener)
    }

    interface OnAnsweredListener {
        fun onAnswered( answer : String)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(surveyQuestionOption: SurveyQuestionOption, questionType : Int, answer : String, answeredListener: OnAnsweredListener) {
            // type 1 is a checkbox question, anything else is shown as radio buttons
            if (questionType == SurveyQuestion.TYPE_CHECKBOX) {
                itemView.optionCB.visibility = View.VISIBLE
                itemView.optionRB.visibility = View.GONE

                itemView.optionCB.text = surveyQuestionOption.option

                if (answer != "") {
                    // answer holds the comma separated ids of the checked options
                    val answers = answer.split(",")

                    // Example: answer "3,7" splits into ["3","7"], and an option with id 7 matches
                    // at index 1, so it is checked. Each piece must parse as an Int, otherwise
                    // toInt throws.
                    val isChecked = (0..(answers.size - 1)).any { answers[it].toInt() == surveyQuestionOption.id }

                    itemView.optionCB.isChecked = isChecked
                } else {
                    itemView.optionCB.isChecked = false
                }

                // Sends only this option's id, and the new checked state is not passed along. The
                // receiver must work out from its own stored answer whether the id is being added
                // or removed.
                itemView.optionCB.setOnCheckedChangeListener { p0, p1 ->
                    answeredListener.onAnswered(surveyQuestionOption.id.toString())
                }
            } else {
                itemView.optionCB.visibility = View.GONE
                itemView.optionRB.visibility = View.VISIBLE

                itemView.optionRB.text = surveyQuestionOption.option

                // An empty or non-numeric answer leaves this at 0, so only an option whose id is 0
                // would be shown as checked.
                var answerInt = 0

                try { answerInt = answer.toInt() } catch (e : Exception) {}

                itemView.optionRB.isChecked = if (surveyQuestionOption.id == answerInt) true else false

                // Checking sends this option's id, and unchecking sends an empty string. Each
                // radio button sits in its own row and reports separately.
                itemView.optionRB.setOnCheckedChangeListener { p0, isChecked ->

                    if (isChecked) {
                        answeredListener.onAnswered(surveyQuestionOption.id.toString())
                    } else {
                        answeredListener.onAnswered("")
                    }

                }
            }

        }
    }
}
