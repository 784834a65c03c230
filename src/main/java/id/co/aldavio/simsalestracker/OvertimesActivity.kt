/*
 * Shows the overtime attendance history for a chosen month and year. onCreate styles the toolbar,
 * binds a RecyclerView adapter to the shared _attendances list, fills the month and year spinners
 * with today's values and then does the first load. Each spinner pick updates currentMonth or
 * currentYear and calls refreshDown. refreshDown empties the list, shows the bottom loading view
 * and asks Attendances.fetchOvertime for that period; on success the list is refilled and the
 * adapter redrawn, a 401 logs the user out and any other error shows its message.
 */
package id.co.aldavio.simsalestracker

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.jaredrummler.materialspinner.MaterialSpinner
import id.co.aldavio.simsalestracker.adapter.OvertimeAdapter
import id.co.aldavio.simsalestracker.model.collection.Attendances
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_overtimes.*
import org.joda.time.DateTime

class OvertimesActivity : AppCompatActivity() {
    private var _adapter: OvertimeAdapter? = null
    /**
     * Built at construction with the activity as its context, and attached to the RecyclerView in
     * onCreate.
     */
    private val _manager = LinearLayoutManager(this)
    /**
     * The adapter holds this same list instance, so refreshDown changes it in place and only needs
     * notifyDataSetChanged afterwards.
     */
    private val _attendances = ArrayList<Attendance>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overtimes)
        toolbar.title = "RIWAYAT LEMBUR"
        // The getColor overload that takes a theme exists only from API 23, so older versions fall
        // back to the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            @Suppress("DEPRECATION")
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _adapter = OvertimeAdapter(_attendances)
        overtimeRV.adapter = _adapter
        overtimeRV.layoutManager = _manager

        // Maps each month label back to its 1-based month number; the keys must match the spinner
        // items exactly, or the month listener's !! lookup throws.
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
        val now = DateTime()
        // The spinner index is 0-based and monthOfYear is 1-based, so month 3 selects index 2.
        monthSpinner.selectedIndex = now.monthOfYear-1
        currentMonth = now.monthOfYear
        currentYear = now.year

        // Offer the current year and the one before it, newest first
        val items = ArrayList<String>()
        // downTo is inclusive, so the list holds exactly two years, with the current year at index
        // 0 to match the default selection.
        for(i in currentYear downTo (currentYear-1)){
            items.add(i.toString())
        }
        yearSpinner.setItems(items)
        yearSpinner.selectedIndex = 0

        monthSpinner.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any>{
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                currentMonth = monthHash[item]!!
                refreshDown()
            }

        })
        yearSpinner.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any>{
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                currentYear = item.toString().toInt()
                refreshDown()
            }

        })
        // The listeners are attached after the default selections are set, so this call does the
        // first load.
        refreshDown()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private var currentMonth = 0
    private var currentYear = 0
    private val monthHash = HashMap<String,Int>()
    // Counts refreshDown calls, so that only the answer to the latest one fills the list.
    private var _fetchCount = 0
    /**
     * Empties the list before the fetch starts, so only the chosen period's rows are added on
     * success of the latest fetch.
     */
    private fun refreshDown(){
        _attendances.clear()
        _adapter!!.notifyDataSetChanged()
        loadingBottomRL.visibility = View.VISIBLE
        val fetch = ++_fetchCount
        Attendances.fetchOvertime(this, currentMonth, currentYear, object : Attendances.OnFetchListener{
            override fun onSuccess(attendances: ArrayList<Attendance>) {
                if(fetch != _fetchCount) return
                _attendances.addAll(attendances)
                loadingBottomRL.visibility = View.GONE
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // On a 401 the user is logged out and the loading view is left as it is.
                if(statusCode==401){
                    User.logout(this@OvertimesActivity)
                }else{
                    Toast.makeText(this@OvertimesActivity, message, Toast.LENGTH_LONG).show()
                    loadingBottomRL.visibility = View.GONE
                }
            }

        })
    }
}
