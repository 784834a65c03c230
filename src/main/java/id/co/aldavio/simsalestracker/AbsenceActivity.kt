/*
 * Lets the user file a sick or OFF absence. The integer extra "type" picks the description hint.
 * The submit button sends the typed description through Attendance.post. The reply either shows a
 * confirmation dialog that ends the activity with RESULT_OK, or is handled as an error.
 */
package id.co.aldavio.simsalestracker

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_absence.*

class AbsenceActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_absence)

        // A missing extra defaults to 0, which falls into the OFF branch below.
        val absenceType = intent.getIntExtra("type", 0)

        // Type 3 is a sick-leave request, anything else is an OFF request
        if (absenceType == Attendance.TYPE_SICK) {
            descriptionTIL.hint = "Keterangan Sakit"
        } else {
            descriptionTIL.hint = "Keterangan OFF"
        }

        submitButton.setOnClickListener({
            // The description is read when the button is tapped, so the text sent is whatever the
            // field holds at that moment.
            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, absenceType, descriptionET.text.toString(), object : Attendance.OnPostListener {
                override fun onSuccess(status: Int) {
                    val message = if (absenceType == Attendance.TYPE_SICK) "Pengajuan sakit anda berhasil." else "Pengajuan OFF anda berhasil."
                    val builder = AlertDialog.Builder(this@AbsenceActivity)
                    builder.setMessage(message)
                            .setNeutralButton(
                                    "OK",
                                    object : DialogInterface.OnClickListener {
                                        // RESULT_OK is set only when the user dismisses the
                                        // confirmation, just before the activity finishes.
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            dialog!!.cancel()
                                            setResult(RESULT_OK)
                                            this@AbsenceActivity.finish()
                                        }
                                    }
                            )

                    val dialog = builder.create()
                    // The reply arrives asynchronously, so the activity may already be finishing;
                    // in that case the dialog is not shown.
                    if (!this@AbsenceActivity.isFinishing) dialog.show()
                }

                override fun onError(statusCode: Int, message: String) {
                    // A 401 ends the session through User.logout. Any other status only shows the
                    // server message and leaves the form open for another try.
                    if (statusCode == 401) {
                        User.logout(this@AbsenceActivity)
                    } else {
                        Toast.makeText(this@AbsenceActivity, message, Toast.LENGTH_LONG).show()
                    }
                }
            })
        })
    }
}
