/*
 * Collects a leave date range and a description, then sends them with Attendance.post. Both dates
 * start at today, and each date field opens its own DatePickerDialog. Picking a start date sets
 * the end date to the same day. Dates are shown as day - month - year with two-digit padding. The
 * screen returns RESULT_OK only after the user taps OK on the success dialog.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.DatePicker
import android.widget.Toast

import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_leave.*

import org.joda.time.DateTime

class LeaveActivity : AppCompatActivity() {
    /**
     * DateTime() holds the current time of day, while dates picked in a dialog are set to
     * midnight.
     */
    private var _startDate = DateTime()
    private var _endDate = DateTime()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave)

        // Picking a start date also resets the end date to the same day
        val startDateDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { v: DatePicker, y: Int, m: Int, d: Int ->
            _startDate = DateTime(y, m + 1, d, 0, 0)
            startDateET.setText("${d.toString().padStart(2, '0')} - ${(m + 1).toString().padStart(2, '0')} - $y")
            // Joda DateTime is immutable, so both fields sharing one object does no harm.
            _endDate = _startDate
            endDateET.setText("${d.toString().padStart(2, '0')} - ${(m + 1).toString().padStart(2, '0')} - $y")
        }, _startDate.year, _startDate.monthOfYear - 1, _startDate.dayOfMonth)
        // The fields are filled before any pick, so submitting at once sends today for both dates.
        startDateET.setText("${_startDate.dayOfMonth.toString().padStart(2, '0')} - ${_startDate.monthOfYear.toString().padStart(2, '0')} - ${_startDate.year}")
        startDateET.setOnClickListener {
            startDateDialog.show()
        }

        val endDateDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { v: DatePicker, y: Int, m: Int, d: Int ->
            _endDate = DateTime(y, m + 1, d, 0, 0)
            endDateET.setText("${d.toString().padStart(2, '0')} - ${(m + 1).toString().padStart(2, '0')} - $y")
        }, _endDate.year, _endDate.monthOfYear - 1, _endDate.dayOfMonth)
        endDateET.setText("${_endDate.dayOfMonth.toString().padStart(2, '0')} - ${_endDate.monthOfYear.toString().padStart(2, '0')} - ${_endDate.year}")
        endDateET.setOnClickListener {
            endDateDialog.show()
        }

        submitButton.setOnClickListener {
            // Sends the typed description and both dates together with the fixed arguments
            // LOCATION_TYPE_OFFICE and TYPE_OFFICIAL_LEAVE.
            Attendance.post(this@LeaveActivity, Attendance.LOCATION_TYPE_OFFICE, Attendance.TYPE_OFFICIAL_LEAVE, descriptionET.text.toString(), _startDate, _endDate, object : Attendance.OnPostListener {
                override fun onSuccess(status: Int) {
                    val builder = AlertDialog.Builder(this@LeaveActivity)
                    builder.setMessage("Pengajuan Cuti Sukses.")
                        .setNeutralButton("OK") { dialog, id ->
                            dialog.cancel()
                            // The result is set only when OK is tapped, so closing the screen any
                            // other way leaves the default result.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    val alertDialog = builder.create()
                    // Showing a dialog on an activity that is finishing can throw, so the dialog
                    // is skipped in that case.
                    if(!isFinishing) alertDialog.show()
                }

                override fun onError(statusCode: Int, message: String) {
                    // A 401 logs the user out, and any other error only shows a toast, leaving the
                    // form open so it can be sent again.
                    if(statusCode == 401) User.logout(this@LeaveActivity)
                    else Toast.makeText(this@LeaveActivity, message, Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
