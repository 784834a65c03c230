/*
 * Lists surveys in a RecyclerView and passes the tapped survey to OnItemClickListener. Each
 * model_survey row shows the title, the question count, the date and time, and the answers so far
 * against the target. The whole row is the click target.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Survey
import kotlinx.android.synthetic.main.model_survey.view.*
import org.joda.time.format.DateTimeFormat

class SurveyAdapter(private val surveys: ArrayList<Survey>, private val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<SurveyAdapter.ViewHolder>() {

    interface OnItemClickListener {
        /**
         * Receives the whole Survey bound to the tapped row.
         */
        fun onClick(survey: Survey)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.model_survey, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return surveys.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(surveys[position], itemClickListener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(survey: Survey, itemClickListener: OnItemClickListener) {
            val titleTV = itemView.titleTV
            titleTV.text = survey.title

            val countTV = itemView.countTV
            // For a survey with ten questions this reads "Questions : 10".
            countTV.text = "Questions : ${survey.questionCount.toString()}"

            // Shows the date with 24-hour time; the month name comes from the default locale.
            val dateTimeFormat = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
            val dateTimeTV = itemView.dateTimeTV
            dateTimeTV.text = dateTimeFormat.print(survey.dateTime)

            val answerCountTV = itemView.answerCountTV
            // Three answers toward a target of 20 read "Answered : 3 / 20"; nothing here caps the
            // first number at the second.
            answerCountTV.text = "Answered : ${survey.answerCount.toString()} / ${survey.target.toString()}"

            // The listener is reset on each bind, so a recycled row hands back the survey it
            // currently displays.
            itemView.setOnClickListener {
                itemClickListener.onClick(survey)
            }
        }
    }
}
