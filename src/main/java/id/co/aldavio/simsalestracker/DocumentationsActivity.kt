/*
 * Lists documentation records in a scrolling view that loads further pages as the user nears the
 * bottom. It also picks up newer records at the top on swipe-to-refresh or after one is added.
 * Both loads go through Documentations.fetch and grow the single _documentations list the adapter
 * was built with, then call notifyDataSetChanged. _updating keeps bottom loads to one at a time,
 * and _reachLast stops them after an empty page or an error until a top refresh clears it.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.DocumentationAdapter
import id.co.aldavio.simsalestracker.model.collection.Documentations
import id.co.aldavio.simsalestracker.model.singleton.Documentation
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_documentations.*

class DocumentationsActivity : AppCompatActivity() {

    private val _manager = LinearLayoutManager(this)
    // Given to the adapter once; loads only insert into or append to this list, never replacing
    // it.
    private val _documentations = ArrayList<Documentation>()
    // Only the add action is launched for a result; opening a record uses plain startActivity, so
    // returning from it never refreshes the list.
    private val ADD_REQUEST = 5001
    private var _adapter: DocumentationAdapter? = null

    private var _reachLast:Boolean = false
    private var _updating:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documentations)
        toolbar.title = "Dokumentasi"
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _adapter = DocumentationAdapter(_documentations, object: DocumentationAdapter.OnItemClickListener{
            override fun onClick(documentation: Documentation) {
                val intent = Intent(this@DocumentationsActivity, DocumentationActivity::class.java)
                intent.putExtra("documentationId", documentation.id)
                startActivity(intent)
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

                // Triggers when the last visible row is within five of the end, e.g. 30 items with
                // 8 shown from position 17: 8 + 17 = 25 >= 25 loads more.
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

        // First page: the list is empty, so fetch receives 0.
        refreshDown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // This item comes from R.menu.documentation, which onCreateOptionsMenu inflates.
            R.id.action_add_documentation -> {
                startActivityForResult(Intent(this, AddDocumentationActivity::class.java), ADD_REQUEST)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.documentation, menu)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == ADD_REQUEST && resultCode == Activity.RESULT_OK) {
            // The spinner is set by hand since this refresh is not started by a swipe.
            documentationSRL.isRefreshing = true
            refreshUp()
        }
    }

    private fun refreshUp(){
        _updating = true
        // Asks with 0 as the position argument and keeps only the records ahead of the current
        // head, matched by id.
        Documentations.fetch(this, 0, object: Documentations.OnFetchListener {
            override fun onSuccess(documentations: ArrayList<Documentation>) {
                val firstId = if(_documentations.size > 0){
                    _documentations[0].id
                } else  {
                    0
                }

                // Take only the items that come before the current first one
                var addSet = ArrayList<Documentation>()
                // If the head id is not in the page, all of the page is taken; an empty list gives
                // firstId 0, so every record is kept unless one has id 0.
                for (documentation in documentations) {
                    if(documentation.id == firstId) break
                    addSet.add(documentation)
                }

                // A rising index preserves the fetched order: with head 8 and page [10,9,8], 10 is
                // inserted at 0 and 9 at 1.
                var i = 0
                addSet.forEach {
                    _documentations.add(i, it)
                    i++
                }

                _updating = false
                // Bottom loading is re-enabled, since new records at the top may mean there is
                // more below.
                _reachLast = false
                documentationSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if(statusCode == 401){
                    User.logout(this@DocumentationsActivity)
                } else {
                    Toast.makeText(this@DocumentationsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    documentationSRL.isRefreshing = false
                }
            }
        })
    }

    private  fun refreshDown() {
        _updating = true
        loadingBottomRL.visibility = View.VISIBLE
        // The number of records already held is passed, so it grows with each non-empty page.
        Documentations.fetch(this, _documentations.size, object: Documentations.OnFetchListener{
            override fun onSuccess(documentations: ArrayList<Documentation>) {
                if(documentations.size == 0){
                    _reachLast = true
                } else {
                    // entries a refresh has already put in front are not added twice
                    _documentations.addAll(documentations.filter { fetched -> _documentations.none { it.id == fetched.id } })
                }

                _updating = false
                loadingBottomRL.visibility = View.GONE
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Errors end bottom loading until refreshUp clears the flag; on 401 the user is
                // logged out rather than shown the message.
                _reachLast = true

                if(statusCode == 401){
                    User.logout(this@DocumentationsActivity)
                } else {
                    Toast.makeText(this@DocumentationsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }
}
