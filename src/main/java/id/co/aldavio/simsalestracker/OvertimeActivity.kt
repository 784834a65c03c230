/*
 * Lets the user pick a start and end time for today and submit an overtime request with a
 * description through Attendance.post. Each time field opens its own 24-hour TimePickerDialog.
 * Each picker builds its DateTime on the date captured when the screen was created. Picking a
 * start time also resets the end time to match it. On success, a dialog confirms the request, and
 * its OK button returns RESULT_OK and closes the screen.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.support.v7.app.AppCompatActivity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TimePicker
import android.widget.Toast

import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.User

import org.joda.time.DateTime

class OvertimeActivity : AppCompatActivity() {
    /**
     * Both times start as the current moment, so the fields show the time the screen opened until
     * the user picks something.
     */
    var _startTime = DateTime()
    var _endTime = DateTime()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overtime)

        val startTimeET = findViewById<EditText>(R.id.startTimeET)
        val endTimeET = findViewById<EditText>(R.id.endTimeET)
        val submitButton = findViewById<Button>(R.id.submitButton)
        val descriptionET = findViewById<EditText>(R.id.descriptionET)

        //start time
        val now = DateTime()
        // The picker's initial hour and minute are read from _startTime once, when the dialog is
        // built.
        val startTimePickerDialog = TimePickerDialog(this, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
                // Uses the date from `now` captured when the screen opened, so picking 18:30 gives
                // that day at 18:30 with zero seconds.
                _startTime = DateTime(now.year, now.monthOfYear, now.dayOfMonth, hour, minute)
                // Times are shown zero-padded, so 9 and 5 become "09 : 05".
                startTimeET.setText("${hour.toString().padStart(2, '0')} : ${minute.toString().padStart(2,'0')}")

                // Picking a start time copies it into the end time and its field, so the end must
                // be picked after the start.
                _endTime = _startTime
                endTimeET.setText("${hour.toString().padStart(2, '0')} : ${minute.toString().padStart(2, '0')}")
            }
        },
                _startTime.hourOfDay, _startTime.minuteOfHour, true)
        startTimeET.setText("${_startTime.hourOfDay.toString().padStart(2, '0')} : ${_startTime.minuteOfHour.toString().padStart(2, '0')}")
        startTimeET.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startTimePickerDialog.show()
            }
        })

        //end time
        val endTimePickerDialog = TimePickerDialog(this, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
                _endTime = DateTime(now.year, now.monthOfYear, now.dayOfMonth, hour, minute)
                endTimeET.setText("${hour.toString().padStart(2, '0')} : ${minute.toString().padStart(2, '0')}")
            }
        },
                _endTime.hourOfDay, _endTime.minuteOfHour, true)
        endTimeET.setText("${_endTime.hourOfDay.toString().padStart(2, '0')} :${_endTime.minuteOfHour.toString().padStart(2, '0')}")
        endTimeET.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                endTimePickerDialog.show()
            }
        })

        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends TYPE_OVERTIME together with the description text and both DateTime values;
                // the listener handles the reply.
                Attendance.post(this@OvertimeActivity, Attendance.TYPE_OVERTIME,
                        descriptionET.text.toString(),
                        _startTime, _endTime,
                        object : Attendance.OnPostListener {
                            override fun onSuccess(status: Int) {
                                val builder = AlertDialog.Builder(this@OvertimeActivity)
                                builder.setMessage("Pengajuan Lembur Sukses.")
                                        .setNeutralButton("OK", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                                                dialogInterface.cancel()
                                                setResult(Activity.RESULT_OK)
                                                finish()
                                            }
                                        })

                                val dialog = builder.create()
                                // Skips showing the dialog if the activity is already finishing,
                                // since a dialog cannot be shown over a closing window.
                                if (!this@OvertimeActivity.isFinishing)
                                    dialog.show()
                            }

                            override fun onError(statusCode: Int, message: String) {
                                // A 401 logs the user out; any other error is shown as a toast and
                                // the screen stays open for another try.
                                if (statusCode == 401) {
                                    User.logout(this@OvertimeActivity)
                                }
                                else {
                                    Toast.makeText(this@OvertimeActivity, message, Toast.LENGTH_LONG).show()
                                }
                            }
                        })
            }
        })
    }
}
