/*
 * Lets the user enter a title, a description and a date-time, then submits them through
 * Documentation.submit. Five selected-date fields hold the one shared state: they start at the
 * current time and are read to fill the display field, to seed the pickers and to build the
 * submitted DateTime. Tapping the date-time field opens a date dialog and then a time dialog. A
 * successful submit returns RESULT_OK to the caller and closes the activity.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TimePicker
import android.widget.Toast
import id.co.aldavio.simsalestracker.model.singleton.Documentation
import java.util.Calendar
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class AddDocumentationActivity : AppCompatActivity() {

    /**
     * Read once when the activity is constructed, so every selected field starts at that moment's
     * date and time, unless onCreate takes back a choice saved before the screen was recreated.
     */
    private val calendar = Calendar.getInstance()
    var _daySelected = calendar.get(Calendar.DAY_OF_MONTH)
    var _monthSelected = calendar.get(Calendar.MONTH)
    var _yearSelected = calendar.get(Calendar.YEAR)
    var _hourSelected = calendar.get(Calendar.HOUR_OF_DAY)
    var _minuteSelected = calendar.get(Calendar.MINUTE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_documentation)
        savedInstanceState?.let {
            _daySelected = it.getInt("daySelected")
            _monthSelected = it.getInt("monthSelected")
            _yearSelected = it.getInt("yearSelected")
            _hourSelected = it.getInt("hourSelected")
            _minuteSelected = it.getInt("minuteSelected")
        }

        // Calendar and DatePickerDialog months are zero-based, while Joda months are 1-based, so
        // January is stored as 0 and built here as 1.
        var date = DateTime(_yearSelected, _monthSelected + 1, _daySelected, _hourSelected, _minuteSelected)
        val dateTimeFormat = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
        findViewById<EditText>(R.id.dateTimeET).setText(dateTimeFormat.print(date))
        findViewById<EditText>(R.id.dateTimeET).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                datePicker()
            }
        })

        findViewById<Button>(R.id.submitButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Built from the fields at submit time, so it carries the latest picker choices
                // and not the text in the field.
                var dateTime = DateTime(_yearSelected, _monthSelected + 1, _daySelected, _hourSelected, _minuteSelected)

                Documentation.submit(this@AddDocumentationActivity, findViewById<EditText>(R.id.titleET).text.toString(), findViewById<EditText>(R.id.descriptionET).text.toString(), dateTime, object : Documentation.OnSubmitListener {
                    override fun onSuccess() {
                        // The activity finishes only on success; on error it shows the message and
                        // stays open, so the user can retry.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(statusCode: Int, message: String) {
                        Toast.makeText(this@AddDocumentationActivity, message, Toast.LENGTH_LONG).show()
                    }
                })
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("daySelected", _daySelected)
        outState.putInt("monthSelected", _monthSelected)
        outState.putInt("yearSelected", _yearSelected)
        outState.putInt("hourSelected", _hourSelected)
        outState.putInt("minuteSelected", _minuteSelected)
    }

    private fun datePicker() {
        DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
                _daySelected = day
                _monthSelected = month
                _yearSelected = year
                // The time dialog opens only after a date is set, so the display refreshes only
                // once both have been picked.
                timePicker()
            }
        }, _yearSelected, _monthSelected, _daySelected).show()
    }

    private fun timePicker() {
        TimePickerDialog(this, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(picker: TimePicker?, hour: Int, minute: Int) {
                _hourSelected = hour
                _minuteSelected = minute
                var date = DateTime(_yearSelected, _monthSelected + 1, _daySelected, _hourSelected, _minuteSelected)

                val dateTimeFormat = DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
                findViewById<EditText>(R.id.dateTimeET).setText(dateTimeFormat.print(date))
            }
        }, _hourSelected, _minuteSelected, true).show()
    }
}
