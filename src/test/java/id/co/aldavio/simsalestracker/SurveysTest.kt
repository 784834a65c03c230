/*
 * Robolectric tests of the survey list and the single-survey screen, run as the logged-in user
 * sales1 against the in-memory API server. Each test builds SurveysActivity and waits for its
 * RecyclerView to fill. It opens survey 2 from the list by catching the started intent and
 * building SurveyActivity from it. Answers are entered through the rows' own views and sent from
 * the submit menu item. The tests then read what the server stored through its private db field,
 * and hand the survey's result back to the list to check the reload.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import apistub.ApiServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Job 29: SurveysActivity and SurveyActivity, as sales1. */
@RunWith(RobolectricTestRunner::class)
class SurveysTest {

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.logIn("sales1")
    }

    /** The answers the server stand-in holds, as it stored them. */
    private fun answersHeld() = db().getAsJsonArray("survey_answers").map { it.asJsonObject }

    /**
     * Reads ApiServer's private db field by reflection, so the JsonObject returned is the one the
     * server works on. Edits made through it, as in textAnswersStayWithTheirQuestions, reach the
     * app's next requests.
     */
    private fun db() = ApiServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(Phone.server) as JsonObject

    /** Opens survey 2 ("Survei Kebiasaan Belanja": a text, a checkbox and a radio question) from the list's 20th row. */
    private fun openSurvey2(list: SurveysActivity): Pair<SurveyActivity, Intent> {
        val rv = list.findViewById<RecyclerView>(R.id.surveysRV)
        Phone.waitUntil { rv.adapter!!.itemCount > 0 }
        // The list is sorted by id descending, so with 21 surveys the 20th row (index 19) holds
        // survey 2. Its click starts SurveyActivity for a result; the caller catches that intent
        // next.
        Phone.row(rv, 19).performClick()
        val intent = shadowOf(list).nextStartedActivityForResult.intent
        val survey = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        Phone.waitUntil { survey.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        return survey to intent
    }

    /**
     * The option row at index option inside the option list of the question row at index question.
     */
    private fun option(survey: SurveyActivity, question: Int, option: Int) =
        Phone.row(Phone.row(survey.findViewById(R.id.surveyRV), question).findViewById(R.id.optionRV), option)

    private fun pick(survey: SurveyActivity, question: Int, option: Int) {
        // An option row has both a checkbox and a radio button. The one that is visible marks the
        // question's type, so the click lands on the control the user would see.
        option(survey, question, option).let { it.findViewById<CheckBox>(R.id.optionCB).takeIf { cb -> cb.visibility == View.VISIBLE } ?: it.findViewById<RadioButton>(R.id.optionRB) }.performClick()
        Phone.waitUntil { true }
    }

    @Test
    fun surveysListedPagedQuestionsShownAndAnswersSubmitted() {
        val list = Robolectric.buildActivity(SurveysActivity::class.java, Intent()).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.surveysRV)
        Phone.waitUntil { rv.adapter!!.itemCount > 0 }
        // The first page stops at the server's page size of 20, even though 21 surveys exist.
        assertEquals(20, rv.adapter!!.itemCount)
        assertEquals("Survei Harga Pasar 19", Phone.row(rv, 0).findViewById<TextView>(R.id.titleTV).text.toString())
        // scrolling near the end loads the next page
        Phone.row(rv, 19)
        Phone.settle()
        // Asking for row 19 brings it into view, and the screen asks for the next page from offset
        // 20. The one survey left, the oldest, is added as row 21.
        assertEquals(21, rv.adapter!!.itemCount)
        assertEquals("Survei Kepuasan Pelanggan", Phone.row(rv, 20).findViewById<TextView>(R.id.titleTV).text.toString())
        // Reads as "answers held for this survey / a total". Before any submit the count is 0.
        assertEquals("Answered : 0 / 5", Phone.row(rv, 19).findViewById<TextView>(R.id.answerCountTV).text.toString())

        val (survey, intent) = openSurvey2(list)
        val questions = survey.findViewById<RecyclerView>(R.id.surveyRV)
        assertEquals(listOf("Apa saran anda untuk produk kami?", "Produk apa saja yang anda jual?", "Seberapa puas anda dengan layanan kami?"),
            (0..2).map { Phone.row(questions, it).findViewById<TextView>(R.id.questionTV).text.toString() })
        assertEquals(listOf("Puas", "Cukup", "Kurang"), (0..2).map { option(survey, 2, it).findViewById<RadioButton>(R.id.optionRB).text.toString() })
        Phone.row(questions, 0).findViewById<EditText>(R.id.answerET).setText("Tambah varian")
        pick(survey, 1, 2)
        pick(survey, 2, 0)
        survey.onOptionsItemSelected(RoboMenuItem(R.id.action_submit_survey))
        Phone.waitUntil { survey.isFinishing }
        // Hands the survey's result code to the list as if the survey had returned to it, which
        // starts the reload checked below.
        shadowOf(list).receiveResult(intent, shadowOf(survey).resultCode, null)
        // the list loads again from the top, and pages on as before
        Phone.waitUntil { list.findViewById<View>(R.id.loadingBottomRL).visibility == View.GONE }
        // Survey 2's answer count goes from 0 to 1, showing the list was fetched again after the
        // submit.
        assertEquals("Answered : 1 / 5", Phone.row(rv, 19).findViewById<TextView>(R.id.answerCountTV).text.toString())
        rv.scrollToPosition(0)
        Phone.row(rv, 19)
        Phone.settle()
        // After the reload, scrolling back down loads the next page again, ending at 21 rows, not
        // 41.
        assertEquals(21, rv.adapter!!.itemCount)
    }

    @Test
    fun scrollingWhileTheListReloads() {
        val list = Robolectric.buildActivity(SurveysActivity::class.java, Intent()).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.surveysRV)
        Phone.waitUntil { rv.adapter!!.itemCount > 0 }
        Phone.row(rv, 19).performClick()
        Phone.settle()
        // back from the survey with its answers sent, the user scrolls up before the list is in again
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        rv.scrollBy(0, -3000)
        Phone.settle()
        // After the reload and the upward scroll settle, the newest survey must be the first row.
        assertEquals("Survei Harga Pasar 19", Phone.row(rv, 0).findViewById<TextView>(R.id.titleTV).text.toString())
    }

    /** Picks changed before sending: a checkbox unticked, another ticked, the radio moved; the screen and the answers sent agree. */
    @Test
    fun theAnswersSentAreTheOnesPicked() {
        val list = Robolectric.buildActivity(SurveysActivity::class.java, Intent()).setup().get()
        val (survey, _) = openSurvey2(list)
        Phone.row(survey.findViewById(R.id.surveyRV), 0).findViewById<EditText>(R.id.answerET).setText("Kemasan kecil")
        pick(survey, 1, 0)   // Mi instan
        pick(survey, 1, 2)   // Kopi
        pick(survey, 1, 0)   // Mi instan again: unticked
        pick(survey, 1, 1)   // Minuman
        pick(survey, 2, 0)   // Puas
        pick(survey, 2, 1)   // Cukup instead
        // Tracing the picks: Mi instan is ticked, then Kopi, then Mi instan is unticked, then
        // Minuman is ticked. That leaves options 1 and 2 ticked. On the radio question, picking
        // Cukup clears Puas.
        assertEquals(listOf(false, true, true), (0..2).map { option(survey, 1, it).findViewById<CheckBox>(R.id.optionCB).isChecked })
        assertEquals(listOf(false, true, false), (0..2).map { option(survey, 2, it).findViewById<RadioButton>(R.id.optionRB).isChecked })
        survey.onOptionsItemSelected(RoboMenuItem(R.id.action_submit_survey))
        Phone.waitUntil { survey.isFinishing }
        // single() fails unless the server holds exactly one answer record.
        val held = answersHeld().single()
        assertEquals(2, held.get("survey_id").asInt)
        val answers = held.getAsJsonObject("answers")
        // The server keys answers by question id: 21 is the text question, 22 the checkbox and 23
        // the radio.
        assertEquals("Kemasan kecil", answers.get("21").asString)
        // Ticked options come as one comma-joined string of option ids, compared as a set so their
        // order does not matter.
        assertEquals(setOf("202", "203"), answers.get("22").asString.split(",").toSet())
        assertEquals("205", answers.get("23").asString)
    }

    /** A survey longer than the screen: its rows are reused as the user scrolls, and each answer stays with its question. */
    @Test
    fun textAnswersStayWithTheirQuestions() {
        // Adds eight text questions, ids 24 to 31, to survey 2 in the server's live data before
        // the survey opens. This gives the survey 11 questions, more than fit on the screen.
        val questions = db().getAsJsonArray("surveys").map { it.asJsonObject }.first { it.get("id").asInt == 2 }.getAsJsonArray("questions")
        for (id in 24..31) questions.add(JsonParser().parse("""{"id": $id, "question_type": 0, "question": "Catatan $id", "options": []}"""))
        val (survey, _) = openSurvey2(Robolectric.buildActivity(SurveysActivity::class.java, Intent()).setup().get())
        val rv = survey.findViewById<RecyclerView>(R.id.surveyRV)
        Phone.row(rv, 0).findViewById<EditText>(R.id.answerET).setText("Kemasan kecil")
        (1..10).forEach { Phone.row(rv, it) }
        // Row 10 is the last added question, id 31.
        Phone.row(rv, 10).findViewById<EditText>(R.id.answerET).setText("Terakhir")
        survey.onOptionsItemSelected(RoboMenuItem(R.id.action_submit_survey))
        Phone.waitUntil { survey.isFinishing }
        val answers = answersHeld().single().getAsJsonObject("answers")
        assertEquals(listOf("Kemasan kecil", "Terakhir"), listOf(answers.get("21").asString, answers.get("31").asString))
        // The seven added questions left blank, ids 24 to 30, are each stored as an empty string.
        assertEquals(setOf(""), (24..30).map { answers.get("$it").asString }.toSet())
    }
}
