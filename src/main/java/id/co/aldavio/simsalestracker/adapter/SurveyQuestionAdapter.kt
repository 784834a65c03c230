/*
 * Shows a numbered list of survey questions and reports each answer change through
 * OnAnsweredListener, together with the question it belongs to. onBindViewHolder passes a 1-based
 * number and the question to ViewHolder.bind. bind shows either the answer EditText or a nested
 * option RecyclerView in the row. Text rows report on every edit, while option rows hand the work
 * to a SurveyQuestionOptionAdapter and forward its answer string. A row shows
 * surveyQuestion.answer when it is rebound, and this code never writes that field.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.SurveyQuestion
import kotlinx.android.synthetic.main.model_survey_question.view.*

class SurveyQuestionAdapter (
    private val surveyQuestions : ArrayList<SurveyQuestion>,
    private val answeredListener: OnAnsweredListener) : RecyclerView.Adapter<SurveyQuestionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate
            (R.layout.model_survey_question, parent, false))

    override fun getItemCount(): Int {
        return surveyQuestions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows are numbered from 1, so position 0 shows "1" in noTV.
        holder.bind(position + 1, surveyQuestions[position], answeredListener)
    }

    interface OnAnsweredListener {
        fun onAnswered(surveyQuestion: SurveyQuestion, answer : String)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The watcher of the question this row last answered, removed when the row is rebound.
        private var answerWatcher: TextWatcher? = null

        fun bind(no : Int, surveyQuestion: SurveyQuestion, answeredListener: OnAnsweredListener) {
            itemView.noTV.text = no.toString()
            itemView.questionTV.text = surveyQuestion.question

            // type 0 is a free text answer, other types choose from options
            if (surveyQuestion.questionType == SurveyQuestion.TYPE_TEXT) {
                itemView.answerET.visibility = View.VISIBLE
                itemView.optionRV.visibility = View.GONE

                // The earlier question's watcher is removed and the stored answer is written back
                // before this question's watcher is attached, so restoring it does not fire
                // onAnswered.
                itemView.answerET.removeTextChangedListener(answerWatcher)
                itemView.answerET.setText(surveyQuestion.answer)

                answerWatcher = object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    // Fires on each keystroke with the full current text, so clearing the field
                    // reports an empty string, not a missing answer.
                    override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        val surveyQuestionAnswer = s.toString()

                        answeredListener.onAnswered(surveyQuestion, surveyQuestionAnswer)
                    }

                }
                itemView.answerET.addTextChangedListener(answerWatcher)
            } else {
                itemView.answerET.visibility = View.GONE
                itemView.optionRV.visibility = View.VISIBLE

                // A new option adapter is built on every bind. It keeps the answer as it was at
                // that moment, so picks made later appear only when the row is bound again.
                itemView.optionRV.adapter = SurveyQuestionOptionAdapter(surveyQuestion.options, surveyQuestion.questionType, surveyQuestion.answer,
                        object : SurveyQuestionOptionAdapter.OnAnsweredListener {
                            override fun onAnswered(answer: String) {
                                answeredListener.onAnswered(surveyQuestion, answer)
                            }
                        })
                // A new layout manager is also set on every bind, replacing the one left by the
                // recycled row.
                itemView.optionRV.layoutManager = LinearLayoutManager(itemView.context)
            }
        }
    }
}
