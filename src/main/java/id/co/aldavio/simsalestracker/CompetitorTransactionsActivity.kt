/*
 * Shows a paged list of competitor transactions for one assignment and keeps it in step with the
 * server through CompetitorTransactions.fetch. Scrolling near the bottom calls refreshDown, which
 * appends the next page using the current list size as the offset. Swipe-to-refresh, or a
 * successful return from the detail screen, calls refreshUp, which prepends only the items newer
 * than the current first one. The adapter holds the same list, so both paths change it in place
 * and then notify the adapter. The _updating and _reachLast flags stop scroll-triggered loads from
 * overlapping or running past the end.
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
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.CompetitorTransactionAdapter
import id.co.aldavio.simsalestracker.model.collection.CompetitorTransactions
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransaction
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_competitor_transactions.*

class CompetitorTransactionsActivity : AppCompatActivity() {


    private var _assignmentId: Int = 0
    private var _attendanceStatus: Int = 0
    // Set when a page comes back empty or a bottom load fails, and cleared only by a successful
    // refreshUp.
    private var _reachLast = false
    // True while a fetch is in flight, so the scroll listener does not start a second page load.
    private var _updating = false
    private val _manager = LinearLayoutManager(this)
    private var _adapter: CompetitorTransactionAdapter? = null
    // Shared by reference with the adapter, so the adapter must be notified after every change to
    // it.
    private val _competitorTransactions = ArrayList<CompetitorTransaction>()
    // The same request code is used for editing an item and for adding one through the FAB, so
    // both return paths trigger a refresh.
    private val ADD_COMPETITOR_REQUEST = 2020

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_competitor_transactions)

        this.toolbar.title = "PERBANDINGAN PRODUK"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        else
            this.toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both extras default to 0 when the caller does not supply them.
        this._assignmentId = intent.getIntExtra("assignmentId", 0)
        this._attendanceStatus = intent.getIntExtra("attendanceStatus", 0)
        this._adapter = CompetitorTransactionAdapter(this._competitorTransactions, object : CompetitorTransactionAdapter.OnItemClickListener {
            override fun onClick(competitorTransaction: CompetitorTransaction) {
                val intent = Intent(this@CompetitorTransactionsActivity, CompetitorTransactionActivity::class.java)
                intent.putExtra("assignmentId", this@CompetitorTransactionsActivity._assignmentId)
                // Editing passes the tapped item's id, while the FAB passes 0 for a new entry.
                intent.putExtra("competitorTransactionId", competitorTransaction.id)
                startActivityForResult(intent, ADD_COMPETITOR_REQUEST)
            }
        })
        this.competitorRV.adapter = this._adapter
        this.competitorRV.layoutManager = this._manager
        this.competitorRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = _manager.childCount
                val totalItemCount = _manager.itemCount
                val firstVisibleItemPosition = _manager.findFirstVisibleItemPosition()
                // Loads once the last visible row is within 5 of the end. For example, 8 visible
                // rows starting at position 10 with 20 items gives 18 >= 15, so the next page is
                // fetched.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 5 && !_updating && !_reachLast)
                    refreshDown()
            }

        })
        this.competitorSRL.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{

            override fun onRefresh() {
                refreshUp()
            }

        })
        // The first load runs with offset 0 because the list is still empty.
        this.refreshDown()
        // Status 2 hides the add button, but existing items can still be opened.
        if (this._attendanceStatus == 2)
            this.competitorFAB.visibility = View.GONE
        else {
            this.competitorFAB.visibility = View.VISIBLE
            this.competitorFAB.setOnClickListener(object  : View.OnClickListener{
                override fun onClick(p0: View?) {
                    val intent = Intent(this@CompetitorTransactionsActivity, CompetitorTransactionActivity::class.java)
                    intent.putExtra("assignmentId", this@CompetitorTransactionsActivity._assignmentId)
                    intent.putExtra("competitorTransactionId", 0)
                    startActivityForResult(intent, ADD_COMPETITOR_REQUEST)
                }
            })
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

       override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.ADD_COMPETITOR_REQUEST && resultCode == Activity.RESULT_OK) {
            // The spinner is turned on by hand here because this refresh was not started by a
            // swipe.
            this.competitorSRL.isRefreshing = true
            this.refreshUp()
        }
    }

    private fun refreshUp() {
        this._updating = true
        // Offset 0 always requests the newest page.
        CompetitorTransactions.fetch(this, 0, this._assignmentId, object : CompetitorTransactions.OnFetchListener {

            override fun onSuccess(competitorTransactions: java.util.ArrayList<CompetitorTransaction>) {
                // Example: the current first id is 7 and the fetched ids are [9, 8, 7, 6], so 9
                // and 8 are inserted at positions 0 and 1, keeping their order. If the list is
                // empty, firstId is 0 and the whole page is prepended. The whole page is also
                // prepended if firstId does not appear in it.
                val firstId = if (_competitorTransactions.size > 0) _competitorTransactions[0].id else 0
                var i = 0
                // prepend only the items newer than the current first one
                competitorTransactions
                        .takeWhile { it.id != firstId }
                        .forEach {
                            _competitorTransactions.add(i, it)
                            i++
                        }
                _updating = false
                // Clearing this lets scroll paging resume after an earlier empty page or error.
                _reachLast = false
                competitorSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // On 401 the user is logged out, and the flags and spinner are not reset.
                if (statusCode == 401)
                    User.logout(this@CompetitorTransactionsActivity)
                else {
                    Toast.makeText(this@CompetitorTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    competitorSRL.isRefreshing = false
                }
            }
        })


    }

    private fun refreshDown() {
        this._updating = true
        this.loadingBottomRL.visibility = View.VISIBLE
        // The offset equals the number of items already held, so the next page starts right after
        // them. Items prepended by refreshUp also count toward this offset.
        CompetitorTransactions.fetch(this, this._competitorTransactions.size, this._assignmentId, object : CompetitorTransactions.OnFetchListener {

            override fun onSuccess(competitorTransactions: java.util.ArrayList<CompetitorTransaction>) {
                // An empty page marks the end, and no further loads are started by scrolling.
                if (competitorTransactions.size == 0)
                    _reachLast = true
                else
                    // entries a refresh has already put in front are not added twice
                    _competitorTransactions.addAll(competitorTransactions.filter { fetched -> _competitorTransactions.none { it.id == fetched.id } })
                _updating = false
                loadingBottomRL.visibility = View.GONE
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // A failure also marks the end, so scrolling stops retrying until a refreshUp
                // succeeds.
                _reachLast = true
                if (statusCode == 401)
                    User.logout(this@CompetitorTransactionsActivity)
                else {
                    Toast.makeText(this@CompetitorTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }


}
