/*
 * Lists surveys by title and question count, and hands the tapped Survey to OnItemClickListener.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Survey
import kotlinx.android.synthetic.main.model_survey_store.view.*

class SurveyStoreAdapter(
        private val surveys : ArrayList<Survey>,
        private val itemClickListener : OnItemClickListener) : RecyclerView.Adapter<SurveyStoreAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate
            (R.layout.model_survey_store, parent, false))

    override fun getItemCount(): Int {
        return surveys.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(surveys[position], itemClickListener)
    }

    interface OnItemClickListener {
        fun onClick(survey: Survey)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(survey: Survey, itemClickListener: OnItemClickListener) {
            itemView.titleTV.text = survey.title
            // For example, a questionCount of 5 is shown as "Questions : 5".
            itemView.countTV.text = "Questions : " + survey.questionCount.toString()

            // The click listener is replaced on every bind, so a recycled row reports the survey
            // it currently shows rather than the one it showed before.
            itemView.setOnClickListener {
                itemClickListener.onClick(survey)
            }
        }
    }
}
