/*
 * Lets the user choose a late reason from Attendance.getLateDescriptions() in a spinner and type a
 * free-text description. It then hands both back to the caller as RESULT_OK extras named
 * "description" and "lateDescription".
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.LateAdapter
import id.co.aldavio.simsalestracker.model.singleton.Attendance

import kotlinx.android.synthetic.main.activity_late.*

class LateActivity : AppCompatActivity() {
    private val _descriptions = Attendance.getLateDescriptions()
    // Starts on the first entry, so a value is returned even if no selection event ever fires.
    private var _description = _descriptions[0]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_late)

        val lateAdapter = LateAdapter(this, android.R.layout.simple_spinner_item, _descriptions)
        lateSpinner.adapter = lateAdapter
        lateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                _description = _descriptions[position]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        submitButton.setOnClickListener {
            // Text that is empty or only whitespace blocks submission, whatever reason is chosen
            // in the spinner.
            if(descriptionET.text.toString().isBlank()) {
                Toast.makeText(this@LateActivity, "Deskripsi diperlukan", Toast.LENGTH_LONG).show()
            } else {
                val intentData = Intent()
                intentData.putExtra("description", _description)
                intentData.putExtra("lateDescription", descriptionET.text.toString())
                // The caller gets the spinner choice and the typed text together in
                // onActivityResult.
                setResult(Activity.RESULT_OK, intentData)
                finish()
            }
        }
    }
}
