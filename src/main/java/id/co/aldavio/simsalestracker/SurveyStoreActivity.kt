/*
 * Shows the questions that SurveyStore.fetch returns for a survey id, keeps the user's answers in
 * a local list, and passes that list to SurveyStore.submit from the menu. Both calls report back
 * through the Survey listener interfaces, so results arrive as Survey objects with a questions
 * list. The answer callback set up in onCreate changes only this activity's list. Nothing is sent
 * until the submit action runs. A 401 from either call logs the user out instead of showing a
 * message.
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
import id.co.aldavio.simsalestracker.model.singleton.SurveyStore
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_survey_store.*

class SurveyStoreActivity : AppCompatActivity() {

    // Taken from the launching intent and passed unchanged to both fetch and submit.
    private var surveyId : Int = 0
    private val manager = LinearLayoutManager(this)
    private var adapter : SurveyQuestionAdapter? = null
    // Starts empty, so the list shows no rows until the fetch succeeds.
    private val questions = ArrayList<SurveyQuestion>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_store)
        toolbar.title = "Survei"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white,null))
        }else{
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        adapter = SurveyQuestionAdapter(questions, object: SurveyQuestionAdapter.OnAnsweredListener{
            override fun onAnswered(surveyQuestion: SurveyQuestion, answer: String) {
                // Looks up the answered question by id in the local list and edits only the first
                // match.
                for (i in 0 until questions.size){
                    if (questions[i].id == surveyQuestion.id){
                        // question type 1: multiple choice, answers kept as a comma-separated list and toggled
                        if (surveyQuestion.questionType == SurveyQuestion.TYPE_CHECKBOX){
                            // The first choice is stored alone, because splitting the empty string
                            // would produce a blank item and a stray comma.
                            if (questions[i].answer == ""){
                                questions[i].answer = answer
                            }else{
                                // A choice that is already present is dropped and any new one is
                                // added at the end. For example, "X,Y" with "X" gives "Y", and
                                // with "Z" gives "X,Y,Z". Because matching is by exact text, each
                                // choice appears at most once.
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
                            // Other question types overwrite the stored answer with the latest
                            // one.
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
        // The overlay stays up until fetch reports success or a non-401 error.
        loadingRL.visibility = View.VISIBLE
        SurveyStore.fetch(this, surveyId, object : Survey.OnFetchListener{
            override fun onSuccess(survey: Survey) {
                // Appends to the list and then refreshes the whole adapter so every fetched
                // question is drawn.
                questions.addAll(survey.questions)
                adapter!!.notifyDataSetChanged()
                loadingRL.visibility = View.GONE
            }

            override fun onError(statusCode: Int, message: String) {
                // A 401 hands control to User.logout and leaves the overlay visible. Any other
                // failure shows the server message and hides the overlay.
                if (statusCode == 401){
                    User.logout(this@SurveyStoreActivity)
                }else{
                    Toast.makeText(this@SurveyStoreActivity,message, Toast.LENGTH_LONG).show()
                    loadingRL.visibility = View.GONE
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_submit_survey -> {
                // Shown while submitting. It is hidden only on a non-401 error, since success
                // finishes the activity.
                loadingRL.visibility = View.VISIBLE
                SurveyStore.submit(this,surveyId,questions,object : Survey.OnSubmitListener{
                    override fun onSuccess() {
                        // RESULT_OK is set only when submit succeeds, so leaving by the home
                        // button returns the default result.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(statusCode: Int, message: String) {
                        if (statusCode == 401){
                            User.logout(this@SurveyStoreActivity)
                        }else{
                            Toast.makeText(this@SurveyStoreActivity,message, Toast.LENGTH_LONG).show()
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
        // Uses the same survey menu as the other survey screen, which provides the
        // action_submit_survey item.
        menuInflater.inflate(R.menu.survey,menu)
        return true
    }
}
