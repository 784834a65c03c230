/*
 * Shows the documentation entries of one assignment as a scrolling list. The list grows at the
 * bottom as the user nears the end, and gains newer entries at the top on swipe-to-refresh or
 * after an entry is saved. Both directions go through DocumentationTransactions.fetch and add into
 * the one _documentationTransactions list that the adapter renders, so every change ends with
 * notifyDataSetChanged. The _updating and _reachLast flags gate the scroll listener, so only one
 * bottom load runs at a time and none run after the end is reached. onCreate must run first,
 * because it reads the intent extras that every fetch and launch reuses.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.DocumentationTransactionAdapter
import id.co.aldavio.simsalestracker.model.collection.DocumentationTransactions
import id.co.aldavio.simsalestracker.model.singleton.DocumentationTransaction
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_documentation_transactions.*

class DocumentationTransactionsActivity : AppCompatActivity() {

    private val _manager = LinearLayoutManager(this)
    // Passed to the adapter once in onCreate; both refresh paths only add to this same list and
    // then notify the adapter, never reassigning it.
    private val _documentationTransactions = ArrayList<DocumentationTransaction>()
    // One request code serves both adding and opening an entry, so onActivityResult treats a
    // successful return from either the same way.
    private val ADD_DOCUMENTATION_REQUEST = 1040
    private var _assignmentId:Int = 0
    private var _attendanceStatus:Int = 0
    private var _adapter: DocumentationTransactionAdapter? = null
    // _updating is true while a fetch is in flight and blocks further scroll-triggered loads;
    // _reachLast is set when a bottom load returns nothing or fails, and only refreshUp clears it.
    private var _updating:Boolean = false
    private var _reachLast:Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documentation_transactions)
        toolbar.title = "DOKUMENTASI"
        // The one-argument getColor is deprecated from API 23 (M), and the two-argument form with
        // a theme exists only from there, hence the branch.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Missing extras fall back to 0; the assignment id is passed to every fetch and to the
        // detail screen.
        _assignmentId = intent.getIntExtra("assignmentId", 0)
        _attendanceStatus = intent.getIntExtra("attendanceStatus", 0)

        // Tapping an entry opens the detail screen with that entry's id; a RESULT_OK return
        // refreshes the top of the list.
        _adapter = DocumentationTransactionAdapter(_documentationTransactions, object: DocumentationTransactionAdapter.OnItemClickListener{
            override fun onClick(documentationTransaction: DocumentationTransaction) {
                val intent = Intent(this@DocumentationTransactionsActivity, DocumentationTransactionActivity::class.java)
                intent.putExtra("assignmentId", _assignmentId)
                intent.putExtra("documentationTransactionId", documentationTransaction.id)
                startActivityForResult(intent, ADD_DOCUMENTATION_REQUEST)
            }
        })

        documentationRV.adapter = _adapter
        documentationRV.layoutManager = _manager

        documentationRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = _manager.childCount
                val totalItemCount = _manager.itemCount
                val pastVisibleItems = _manager.findFirstVisibleItemPosition()

                // Loads more once the last visible row is within five of the end, e.g. 20 items
                // with 6 on screen from position 9: 6 + 9 = 15 >= 15 triggers. With fewer than
                // five items the test always passes, so only the flags stop repeat calls.
                if (visibleItemCount + pastVisibleItems >= totalItemCount - 5) {
                    if (!_updating && !_reachLast) {
                        refreshDown()
                    }
                }
            }
        })

        documentationSRL.setOnRefreshListener(object: android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshUp()
            }
        })

        // Initial load: the list is still empty, so the size passed to fetch is 0.
        refreshDown()

        // An attendance status of 2 hides the add button, though existing entries can still be
        // opened from the list; otherwise the button opens the same screen with id 0 rather than
        // an existing entry's id.
        if(_attendanceStatus == 2){
            documentationFAB.visibility = View.GONE
        } else {
            documentationFAB.visibility = View.VISIBLE
            documentationFAB.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@DocumentationTransactionsActivity, DocumentationTransactionActivity::class.java)
                    intent.putExtra("assignmentId", _assignmentId)
                    intent.putExtra("documentationTransactionId", 0)
                    startActivityForResult(intent, ADD_DOCUMENTATION_REQUEST)
                }
            })
        }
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == ADD_DOCUMENTATION_REQUEST && resultCode == Activity.RESULT_OK) {
            // The spinner is shown by hand because this refresh is not started by a swipe gesture.
            documentationSRL.isRefreshing = true
            refreshUp()
        }
    }

    // Fetches with 0 as the second argument and prepends only the entries ahead of the current
    // head, matched by id.
    private fun refreshUp(){
        _updating = true
        DocumentationTransactions.fetch(this, 0, _assignmentId, object: DocumentationTransactions.OnFetchListener {
            override fun onSuccess(documentationTransactions: ArrayList<DocumentationTransaction>) {
                val firstId = if(_documentationTransactions.size > 0){
                    _documentationTransactions[0].id
                } else {
                    0
                }

                // Take only the items that come before the current first one
                var addSet = ArrayList<DocumentationTransaction>()
                // If the current first id never appears in the page, the whole page is added; with
                // an empty list firstId is 0, so every fetched item is kept unless one has id 0.
                for (documentationTransaction in documentationTransactions) {
                    if(documentationTransaction.id == firstId) break
                    addSet.add(documentationTransaction)
                }

                // Inserting at a rising index keeps the fetched order: list [5,4,3] with page
                // [7,6,5,4] gives addSet [7,6], which is inserted at 0 and 1 to make [7,6,5,4,3].
                var i = 0
                addSet.forEach {
                    _documentationTransactions.add(i, it)
                    i++
                }

                _updating = false
                // New items at the top may mean more exist at the bottom, so bottom loading is
                // re-enabled.
                _reachLast = false
                documentationSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if(statusCode == 401){
                    User.logout(this@DocumentationTransactionsActivity)
                } else {
                    Toast.makeText(this@DocumentationTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    documentationSRL.isRefreshing = false
                }
            }
        })
    }

    private  fun refreshDown() {
        _updating = true
        loadingBottomRL.visibility = View.VISIBLE
        // The number of entries already held is passed as the second argument, so it grows with
        // each non-empty page.
        DocumentationTransactions.fetch(this, _documentationTransactions.size, _assignmentId, object: DocumentationTransactions.OnFetchListener{
            override fun onSuccess(documentationTransactions: ArrayList<DocumentationTransaction>) {
                // An empty page marks the end, so the scroll listener stops requesting more.
                if(documentationTransactions.size == 0){
                    _reachLast = true
                } else {
                    // entries a refresh has already put in front are not added twice
                    _documentationTransactions.addAll(documentationTransactions.filter { fetched -> _documentationTransactions.none { it.id == fetched.id } })
                }

                _updating = false
                loadingBottomRL.visibility = View.GONE
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Any error also stops further bottom loads until a top refresh clears the flag; a
                // 401 logs the user out instead of showing the message.
                _reachLast = true

                if(statusCode == 401){
                    User.logout(this@DocumentationTransactionsActivity)
                } else {
                    Toast.makeText(this@DocumentationTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }
}
