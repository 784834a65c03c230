/*
 * Shows the signed-in user's attendance history for one month and year. The two spinners set
 * currentMonth and currentYear, and each change calls refreshDown. refreshDown empties the shared
 * list, shows the loading bar and asks Attendances.fetch for that period. On success of the latest
 * request it refills the list and notifies the adapter. The activity owns _attendances and hands
 * the same instance to AttendanceAdapter, so in-place changes plus notifyDataSetChanged are what
 * update the screen.
 */
package id.co.aldavio.simsalestracker

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.AttendanceAdapter
import id.co.aldavio.simsalestracker.model.collection.Attendances
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_attendances.*
import org.joda.time.DateTime

class AttendancesActivity : AppCompatActivity() {
    private val _manager = LinearLayoutManager(this)
    /**
     * The adapter holds this exact list, so refreshDown clears and refills it in place instead of
     * assigning a new one.
     */
    private val _attendances = ArrayList<Attendance>()
    private var _adapter: AttendanceAdapter? = null
    /**
     * 1-based month (1..12) as passed to Attendances.fetch; starts from today's date, then follows
     * the month spinner via monthHash.
     */
    private var currentMonth = 0
    private var currentYear = 0
    /**
     * Maps each spinner label to its month number; keys must match the setItems labels exactly or
     * the !! lookup in the month listener throws.
     */
    private val monthHash = HashMap<String, Int>()
    /**
     * Counts refreshDown calls, so that only the answer to the latest one fills the list.
     */
    private var _fetchCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendances)

        toolbar.title = "RIWAYAT ABSENSI"

        // The getColor(int, Theme) overload exists only from API 23; older devices fall back to
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _adapter = AttendanceAdapter(_attendances)
        attendanceRV.adapter = _adapter
        attendanceRV.layoutManager = _manager

        monthHash["Januari"] = 1
        monthHash["Februari"] = 2
        monthHash["Maret"] = 3
        monthHash["April"] = 4
        monthHash["Mei"] = 5
        monthHash["Juni"] = 6
        monthHash["Juli"] = 7
        monthHash["Agustus"] = 8
        monthHash["September"] = 9
        monthHash["Oktober"] = 10
        monthHash["November"] = 11
        monthHash["Desember"] = 12

        monthSpinner.setItems("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember")

        val dateTime = DateTime()
        // Joda's monthOfYear is 1-based while the spinner index is 0-based, e.g. March is 3 and
        // selects index 2.
        monthSpinner.selectedIndex = dateTime.monthOfYear - 1
        currentMonth = dateTime.monthOfYear
        currentYear = dateTime.year

        val years = ArrayList<String>()
        // Offers this year and the previous one, newest first, so index 0 matches the initial
        // currentYear.
        for (i in currentYear downTo currentYear - 1)
            years.add(i.toString())
        yearSpinner.setItems(years)
        yearSpinner.selectedIndex = 0

        monthSpinner.setOnItemSelectedListener { view, position, id, item ->
            currentMonth = monthHash[item]!!
            refreshDown()
        }
        yearSpinner.setOnItemSelectedListener { view, position, id, item ->
            currentYear = item.toString().toInt()
            refreshDown()
        }

        // Loads the current month before the user picks anything.
        refreshDown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun refreshDown() {
        // Old rows are dropped before the request; new ones are appended only in onSuccess, and
        // only for the latest request.
        _attendances.clear()
        _adapter!!.notifyDataSetChanged()
        loadingBottomRL.visibility = View.VISIBLE
        val fetch = ++_fetchCount

        Attendances.fetch(this, currentMonth, currentYear, object : Attendances.OnFetchListener {
            override fun onSuccess(attendances: ArrayList<Attendance>) {
                if (fetch != _fetchCount)
                    return
                _attendances.addAll(attendances)

                loadingBottomRL.visibility = View.GONE

                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // A 401 hands control to User.logout and leaves the loading bar as is; any other
                // error shows the server message and hides it.
                if (statusCode == 401) {
                    User.logout(this@AttendancesActivity)
                } else {
                    Toast.makeText(this@AttendancesActivity, message, Toast.LENGTH_LONG).show()
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }
}
