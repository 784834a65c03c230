/*
 * Shows a survey as a vertical list of questions, records the user's answers and sends them when
 * the submit menu action is chosen. onCreate first connects the adapter's answer callback to the
 * questions list. It then asks Survey.fetch to fill that list, and hides the loading overlay when
 * the questions arrive. Submitting passes the same list and survey id to Survey.submit.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.SurveyQuestionAdapter
import id.co.aldavio.simsalestracker.model.singleton.Survey
import id.co.aldavio.simsalestracker.model.singleton.SurveyQuestion
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_survey.*

class SurveyActivity : AppCompatActivity() {

    // Read from the "survey_id" extra in onCreate, with 0 when the extra is absent, and reused by
    // the submit action so fetch and submit use the same id.
    private var surveyId : Int = 0
    private val manager = LinearLayoutManager(this)
    private var adapter : SurveyQuestionAdapter? = null
    // The fetch callback appends to this list, the answer callback edits its entries in place, and
    // submit sends it as it stands.
    private val questions = ArrayList<SurveyQuestion>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        toolbar.title = "Survei"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white,null))
        }else{
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        adapter = SurveyQuestionAdapter(questions, object:SurveyQuestionAdapter.OnAnsweredListener{
            override fun onAnswered(surveyQuestion: SurveyQuestion, answer: String) {
                // Finds the entry by id rather than by position and stops at the first match, so
                // an unknown id changes nothing.
                for (i in 0 until questions.size){
                    if (questions[i].id == surveyQuestion.id){
                        // question type 1: multiple choice, answers kept as a comma-separated list and toggled
                        if (surveyQuestion.questionType == SurveyQuestion.TYPE_CHECKBOX){
                            // Splitting an empty string gives one blank item, so without this
                            // branch the first choice would be stored with a leading comma.
                            if (questions[i].answer == ""){
                                questions[i].answer = answer
                            }else{
                                // Tapping a choice already stored removes it, and any other choice
                                // is added at the end. For example, with "A,B", tapping "B" gives
                                // "A" and tapping "C" gives "A,B,C". Removing the last choice
                                // joins an empty list back to "", so the next tap takes the branch
                                // above.
                                val answers = questions[i].answer.split(",")
                                var containAnswer = -1
                                val newAnswers = ArrayList<String>()
                                for (j in 0 until answers.size){
                                    if (answer == answers[j]){
                                        containAnswer = j
                                    }else{
                                        newAnswers.add(answers[j])
                                    }
                                }
                                if (containAnswer == -1){
                                    newAnswers.add(answer)
                                }
                                questions[i].answer = newAnswers.joinToString(",")
                            }
                        }else{
                            // Every other question type keeps only the latest answer.
                            questions[i].answer = answer
                        }
                        break
                    }
                }
                // question type 0 (free text) is not redrawn on every change
                if (surveyQuestion.questionType != SurveyQuestion.TYPE_TEXT){
                    adapter!!.notifyDataSetChanged()
                }
            }
        })
        surveyRV.adapter = adapter
        surveyRV.layoutManager = manager

        surveyId = intent.getIntExtra("survey_id",0)
        loadingRL.visibility = View.VISIBLE
        Survey.fetch(this, surveyId, object : Survey.OnFetchListener{
            override fun onSuccess(survey: Survey) {
                // The fetched questions are added after anything already in the list rather than
                // replacing it.
                questions.addAll(survey.questions)
                adapter!!.notifyDataSetChanged()
                loadingRL.visibility = View.GONE
            }

            override fun onError(statusCode: Int, message: String) {
                // On 401 the overlay is left visible while User.logout takes over. Other errors
                // show the message and hide the overlay.
                if (statusCode == 401){
                    User.logout(this@SurveyActivity)
                }else{
                    Toast.makeText(this@SurveyActivity,message, Toast.LENGTH_LONG).show()
                    loadingRL.visibility = View.GONE
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Closes without submitting, so answers held in the list are not sent.
                finish()
                true
            }
            R.id.action_submit_survey -> {
                loadingRL.visibility = View.VISIBLE
                Survey.submit(this,surveyId,questions,object : Survey.OnSubmitListener{
                    override fun onSuccess() {
                        // Tells the launching screen through the result code that the answers were
                        // accepted.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(statusCode: Int, message: String) {
                        if (statusCode == 401){
                            User.logout(this@SurveyActivity)
                        }else{
                            Toast.makeText(this@SurveyActivity,message, Toast.LENGTH_LONG).show()
                            loadingRL.visibility = View.GONE
                        }
                    }
                })
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // This menu provides the action_submit_survey item handled above.
        menuInflater.inflate(R.menu.survey,menu)
        return true
    }
}
