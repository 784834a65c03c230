/*
 * Shows a paged list of all surveys and opens one in SurveyActivity when tapped. Scrolling near
 * the end calls refreshDown, which appends the page at offset _surveys.size; swipe-to-refresh
 * calls refreshUp, which fetches from offset zero and prepends entries ahead of the current head.
 * Both write the shared _surveys list that the adapter displays, and an OK answer result clears it
 * and reloads from the start.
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
import id.co.aldavio.simsalestracker.adapter.SurveyAdapter
import id.co.aldavio.simsalestracker.model.collection.Surveys
import id.co.aldavio.simsalestracker.model.singleton.Survey
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_surveys.*

class SurveysActivity : AppCompatActivity() {

    private var _adapter: SurveyAdapter? = null
    private val _manager: LinearLayoutManager = LinearLayoutManager(this)

    // Guards the scroll listener so no second downward fetch starts while one is still pending.
    private var _updating: Boolean = false
    // Becomes true on an empty page or a failed downward fetch and is reset by a successful
    // refreshUp or a reload from the start.
    private var _reachLast: Boolean = false

    private val _surveys: ArrayList<Survey> = ArrayList()
    // Matched in onActivityResult to pick out results from SurveyActivity.
    private val ANSWER_SURVEY_REQUEST: Int = 8001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_surveys)

        toolbar.setTitle("Survei")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white))
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _adapter = SurveyAdapter(_surveys, object: SurveyAdapter.OnItemClickListener {
            override fun onClick(survey: Survey) {
                val intent: Intent = Intent(this@SurveysActivity, SurveyActivity::class.java)
                intent.putExtra("survey_id", survey.id)
                startActivityForResult(intent, ANSWER_SURVEY_REQUEST)
            }
        })
        surveysRV.adapter = _adapter

        surveysRV.layoutManager = _manager
        surveysRV.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount: Int = _manager.childCount
                val totalItemCount: Int = _manager.itemCount
                // Triggers once the visible rows reach within five of the last item: 5 attached
                // rows from position 12 in a list of 22 gives 17 >= 17.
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

        // First load, made from offset 0 because the list starts empty.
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
            // With the list emptied, the next fetch starts again at offset 0.
            _surveys.clear()
            _adapter!!.notifyDataSetChanged()
            _reachLast = false
            refreshDown()
        }
    }

    private fun refreshUp() {
        _updating = true
        Surveys.fetch(this, 0, object: Surveys.OnFetchListener {
            override fun onSuccess(surveys: ArrayList<Survey>) {
                // Prepend only the surveys that come before the current first one
                val firstId: Int = if(_surveys.size > 0) _surveys[0].id else 0
                // Collects fetched entries up to, not including, the current head; an empty list
                // gives firstId 0 and takes the whole page.
                var newList: ArrayList<Survey> = ArrayList()
                loop@ for(it in surveys) {
                    if(it.id == firstId) {
                        break@loop
                    }
                    newList.add(it)
                }

                // Each entry goes after the one inserted before it, so fetched 5, 4 ahead of head
                // 3 yields 5, 4, 3.
                var index: Int = 0
                for(it in newList) {
                    _surveys.add(index, it)
                    index += 1
                }

                _updating = false
                // Newer entries may have shifted the server list, so downward paging is
                // re-enabled.
                _reachLast = false

                surveysSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // A 401 sends the user through User.logout instead of showing the message.
                if(statusCode == 401) {
                    User.logout(this@SurveysActivity)
                } else {
                    Toast.makeText(this@SurveysActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    surveysSRL.isRefreshing = false
                }
            }
        })
    }

    private fun refreshDown() {
        _updating = true
        loadingBottomRL.visibility = View.VISIBLE
        // Offsetting by the number held so far requests only the next unseen items.
        Surveys.fetch(this, _surveys.size, object: Surveys.OnFetchListener {
            override fun onSuccess(surveys: ArrayList<Survey>) {
                // No entries means the server list is exhausted; later scrolls stop paging.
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
                // Marking the end on error keeps the scroll listener from retrying straight away.
                _reachLast = true
                if(statusCode == 401) {
                    User.logout(this@SurveysActivity)
                } else {
                    Toast.makeText(this@SurveysActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }

}
