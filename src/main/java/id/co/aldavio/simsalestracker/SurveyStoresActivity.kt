/*
 * Shows a paged list of surveys for the store given by the "storeId" extra and opens one for
 * answering when tapped. Both loading directions share _surveys: refreshDown appends the page
 * fetched at an offset equal to the current list size, while refreshUp fetches from offset zero
 * and prepends only entries ahead of the current head. The _updating and _reachLast flags gate the
 * paging that scrolling starts, and an OK result from the answer screen clears the list and
 * reloads it from the start.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.SurveyStoreAdapter
import id.co.aldavio.simsalestracker.model.collection.SurveyStores
import id.co.aldavio.simsalestracker.model.singleton.Survey
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_survey_stores.*

class SurveyStoresActivity : AppCompatActivity() {

    private var _adapter: SurveyStoreAdapter? = null
    private val _manager: LinearLayoutManager = LinearLayoutManager(this)

    private var _storeId: Int = 0
    // True while a fetch is pending; the scroll listener skips paging while it is set, so the same
    // offset is not requested twice.
    private var _updating: Boolean = false
    // Set once a page comes back empty or a downward fetch fails, which stops scroll paging; only
    // a successful refreshUp clears it.
    private var _reachLast: Boolean = false
    // Read from the "attendanceStatus" extra; when it equals 2, tapping a survey does nothing.
    private var _attendanceStatus: Int = 0

    private val _surveys: ArrayList<Survey> = ArrayList()
    // Request code that onActivityResult matches to recognise results returned from
    // SurveyStoreActivity.
    private val ANSWER_SURVEY_REQUEST: Int = 9001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_stores)

        toolbar.setTitle("Survei")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white))
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _storeId = intent.getIntExtra("storeId", 0)
        _attendanceStatus = intent.getIntExtra("attendanceStatus", 0)

        _adapter = SurveyStoreAdapter(_surveys, object: SurveyStoreAdapter.OnItemClickListener {
            override fun onClick(survey: Survey) {
                if(_attendanceStatus != 2) {
                    val intent: Intent = Intent(this@SurveyStoresActivity, SurveyStoreActivity::class.java)
                    intent.putExtra("survey_id", survey.id)
                    startActivityForResult(intent, ANSWER_SURVEY_REQUEST)
                }
            }
        })
        surveysRV.adapter = _adapter

        surveysRV.layoutManager = _manager
        surveysRV.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount: Int = _manager.childCount
                val totalItemCount: Int = _manager.itemCount
                // childCount is the number of attached row views, not the list size, so this pages
                // once the last visible row is within five of the end, e.g. 6 rows from position
                // 10 with 20 items gives 16 >= 15.
                if(visibleItemCount + _manager.findFirstVisibleItemPosition() >= totalItemCount - 5) {
                    if(!_updating && !_reachLast) {
                        refreshDown()
                    }
                }
            }
        })

        surveysSRL.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshUp()
            }
        })

        refreshDown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == ANSWER_SURVEY_REQUEST && resultCode == Activity.RESULT_OK) {
            // Clearing first makes refreshDown fetch from offset 0, so the whole list is rebuilt
            // rather than appended to.
            _surveys.clear()
            _adapter!!.notifyDataSetChanged()
            refreshDown()
        }
    }

    private fun refreshUp() {
        _updating = true
        SurveyStores.fetch(this, 0, _storeId, object: SurveyStores.OnFetchListener {
            override fun onSuccess(surveys: ArrayList<Survey>) {
                // Prepend only the surveys that come before the current first one
                val firstId: Int = if(_surveys.size > 0) _surveys[0].id else 0
                // When _surveys is empty, firstId is 0, so the whole fetched page is taken unless
                // an entry has id 0.
                var newList: ArrayList<Survey> = ArrayList()
                loop@ for(it in surveys) {
                    if(it.id == firstId) {
                        break@loop
                    }
                    newList.add(it)
                }

                // Inserting at an increasing index keeps the fetched order, e.g. head id 7 and a
                // fetch of 9, 8, 7, 6 gives newList 9, 8 and a list starting 9, 8, 7.
                var index: Int = 0
                for(it in newList) {
                    _surveys.add(index, it)
                    index += 1
                }

                _updating = false
                _reachLast = false

                surveysSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if(statusCode == 401) {
                    User.logout(this@SurveyStoresActivity)
                } else {
                    Toast.makeText(this@SurveyStoresActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    surveysSRL.isRefreshing = false
                }
            }
        })
    }

    private fun refreshDown() {
        _updating = true
        loadingBottomRL.visibility = View.VISIBLE
        // The current size is the offset, so each call asks for the items after those already
        // held.
        SurveyStores.fetch(this, _surveys.size, _storeId, object: SurveyStores.OnFetchListener {
            override fun onSuccess(surveys: ArrayList<Survey>) {
                // An empty page marks the end of the list; nothing is appended.
                if(surveys.size == 0) {
                    _reachLast = true
                } else {
                    _surveys.addAll(surveys)
                }
                _updating = false
                loadingBottomRL.visibility = View.GONE
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Any failure stops further scroll paging until a refreshUp succeeds.
                _reachLast = true
                if(statusCode == 401) {
                    User.logout(this@SurveyStoresActivity)
                } else {
                    Toast.makeText(this@SurveyStoresActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }

}
