/*
 * Shows a searchable, endlessly scrolling list of stores and lets the user assign a store to
 * themselves. Store pages come from Stores.fetch: refreshDown appends pages as the user scrolls,
 * types or submits a search, and refreshUp, triggered by pull-to-refresh, prepends stores newer
 * than the current top one. Both methods mutate the shared _stores list in place, so the adapter
 * only needs notifyDataSetChanged. The _updating and _reachLast flags keep the scroll listener
 * from starting overlapping fetches or fetching past the end. Tapping assign posts an Assignment
 * and closes the screen with RESULT_OK on success.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.StoreAdapter
import id.co.aldavio.simsalestracker.model.collection.Stores
import id.co.aldavio.simsalestracker.model.singleton.Assignment
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.Store
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_self_assignment.*

class SelfAssignmentActivity : AppCompatActivity() {

    // Shared with the scroll listener, which reads its child count, item count and first visible
    // position to decide when to load more.
    private val _manager = LinearLayoutManager(this)
    // The same list instance is handed to StoreAdapter, so it must be mutated rather than
    // reassigned for the adapter to see changes.
    private val _stores = ArrayList<Store>()
    private var _adapter: StoreAdapter? = null
    // True while a fetch is in flight; the scroll listener will not start another fetch while it
    // is set.
    private var _updating: Boolean = false
    // Set when a downward fetch returns nothing or fails, which stops scroll-triggered loading;
    // a successful refreshUp or a new search clears it.
    private var _reachLast: Boolean = false
    // Numbers the downward fetches, so a reply to one that a newer search has replaced is dropped.
    private var _fetchCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_assignment)

        // toolbar
        toolbar.title = "Self Assignment"
        // The two-argument getColor exists only from API 23, so older devices use the deprecated
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        else
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        searchET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Clearing first makes refreshDown pass a size of 0, so every keystroke reloads the
            // list from the start with the new search text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                _stores.clear()
                _reachLast = false
                refreshDown()
            }
        })

        searchET.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    _stores.clear()
                    _reachLast = false
                    refreshDown()

                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    return true
                }
                return false
            }
        })

        _adapter = StoreAdapter(_stores, object : StoreAdapter.OnAssignClickListener {
            override fun onClick(store: Store) {
                val job = Job()
                job.configuration.loadPref(this@SelfAssignmentActivity)
                // The status is STATUS_APPROVED only when the saved assignmentBySales preference
                // is exactly "1"; any other or missing value sends STATUS_PENDING.
                Assignment.post(this@SelfAssignmentActivity, store.id, if (job.configuration.assignmentBySales == "1") Assignment.STATUS_APPROVED else Assignment.STATUS_PENDING, object : Assignment.OnPostListener {
                    override fun onSuccess() {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    // A 401 logs the user out; any other error shows the message and leaves this
                    // screen open.
                    override fun onError(statusCode: Int, message: String) {
                        when (statusCode) {
                            401 -> {
                                User.logout(this@SelfAssignmentActivity)
                            }
                            else -> {
                                Toast.makeText(this@SelfAssignmentActivity, message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
            }
        })
        storeRV.adapter = _adapter
        storeRV.layoutManager = _manager
        storeRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visible = _manager.childCount
                val total = _manager.itemCount
                val first = _manager.findFirstVisibleItemPosition()

                // Loads more when the last visible row is within five of the end: with 20 items,
                // first visible 12 and 4 visible, 16 >= 15 triggers a fetch.
                if (visible + first >= total - 5) {
                    if (!_updating && !_reachLast) {
                        refreshDown()
                    }
                }
            }
        })

        storeSRL.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshUp()
            }
        })

        // Initial load; _stores is empty here, so the first page is requested.
        refreshDown()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Fetches the first page again and prepends only the stores that precede the current top
    // store, so rows already shown are not duplicated.
    private fun refreshUp() {
        _updating = true
        Stores.fetch(this@SelfAssignmentActivity, 0, searchET.text.toString(), object : Stores.OnFetchListener {

            override fun onSuccess(stores: ArrayList<Store>) {
                // With no stores held the id is 0, so every fetched store ahead of one with id 0
                // is prepended.
                val id = if (_stores.size > 0) _stores[0].id else 0
                val tmp = ArrayList<Store>()
                // For held [5,4,3] and fetched [7,6,5,4], copying stops at id 5, giving tmp [7,6]
                // and a list of [7,6,5,4,3].
                for (s in stores) {
                    if (s.id == id) {
                        break
                    } else {
                        tmp.add(s)
                    }
                }
                // Inserting at an increasing index keeps the fetched order at the top instead of
                // reversing it.
                var index = 0
                for (s in tmp) {
                    _stores.add(index, s)
                    index++
                }
                _updating = false
                // A new top page means later pages may have shifted, so scroll loading is
                // re-enabled.
                _reachLast = false
                storeSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                when (statusCode) {
                    // On a 401 the refreshing spinner and _updating are left as they are, since
                    // the user is being logged out.
                    401 -> {
                        User.logout(this@SelfAssignmentActivity)
                    }
                    else -> {
                        Toast.makeText(this@SelfAssignmentActivity, message, Toast.LENGTH_LONG).show()
                        _updating = false
                        storeSRL.isRefreshing = false
                    }
                }
            }
        })
    }

    // Requests the next page, passing the number of stores already held together with the current
    // search text, and appends the result.
    private fun refreshDown() {
        _updating = true
        loadingBottomRL.visibility = View.VISIBLE
        val fetch = ++_fetchCount

        Stores.fetch(this@SelfAssignmentActivity, _stores.size, searchET.text.toString(), object : Stores.OnFetchListener {
            override fun onSuccess(stores: ArrayList<Store>) {
                if (fetch != _fetchCount) return
                // An empty page marks the end of the list, so the scroll listener stops asking for
                // more.
                if (stores.size == 0) {
                    _reachLast = true
                } else {
                    _stores.addAll(stores)
                }
                _updating = false
                loadingBottomRL.visibility = View.GONE
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if (fetch != _fetchCount) return
                // Any failure also stops scroll loading, so a failing request is not retried on
                // every scroll event.
                _reachLast = true
                when (statusCode) {
                    401 -> {
                        User.logout(this@SelfAssignmentActivity)
                    }
                    else -> {
                        Toast.makeText(this@SelfAssignmentActivity, message, Toast.LENGTH_LONG).show()
                        _updating = false
                        loadingBottomRL.visibility = View.GONE
                    }
                }
            }
        })
    }
}
