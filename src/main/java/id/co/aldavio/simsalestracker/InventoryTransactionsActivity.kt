/*
 * Shows a paged list of inventory transactions for one assignment and opens a detail screen to add
 * or edit one. Scrolling near the end calls refreshDown, which appends the next page using the
 * current list size as the offset. Swipe-to-refresh, or coming back from the detail screen with
 * RESULT_OK, calls refreshUp, which puts newer entries at the top. Both paths change
 * _inventoryTransactions in place, the same list the adapter holds, and then call
 * notifyDataSetChanged. The flag _updating stops scrolling from starting a second load, and
 * _reachLast stops paging until refreshUp clears it.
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

import id.co.aldavio.simsalestracker.adapter.InventoryTransactionAdapter
import id.co.aldavio.simsalestracker.model.collection.InventoryTransactions
import id.co.aldavio.simsalestracker.model.singleton.InventoryTransaction
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_inventory_transactions.*

class InventoryTransactionsActivity : AppCompatActivity() {
    // Created in onCreate, and the fetch callbacks dereference it with !!, so those callbacks rely
    // on onCreate having run first.
    private var _adapter: InventoryTransactionAdapter? = null
    private var _assignmentId: Int = 0
    private var _attendanceStatus: Int = 0
    // Set when a page comes back empty or any load fails. While it is set, scrolling no longer
    // pages, and only refreshUp clears it.
    private var _reachLast: Boolean = false
    // True while a fetch is running. The scroll listener checks it, so scrolling never starts a
    // second refreshDown on top of one that is running.
    private var _updating: Boolean = false
    private val _manager = LinearLayoutManager(this)
    // Held by the adapter as the same object, and newest entries come first because refreshUp
    // inserts at the front. Any change made here needs notifyDataSetChanged to show on screen.
    private val _inventoryTransactions = ArrayList<InventoryTransaction>()
    // One request code serves both the add and the edit launch, so any RESULT_OK from either one
    // calls refreshUp.
    private val ADD_INVENTORY_REQUEST = 2010

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_transactions)

        toolbar.title = "INVENTARIS STOK"
        // The getColor overload that takes a Theme exists only from API 23, so older devices use
        // the one-argument form.
        if(Build.VERSION.SDK_INT < 23) toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        else toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both extras default to 0 if the caller did not supply them.
        _assignmentId = intent.getIntExtra("assignmentId", 0)
        _attendanceStatus = intent.getIntExtra("attendanceStatus", 0)

        _adapter = InventoryTransactionAdapter(_inventoryTransactions, object: InventoryTransactionAdapter.OnItemClickListener {
            override fun onClick(inventoryTransaction: InventoryTransaction) {
                val intent = Intent(this@InventoryTransactionsActivity, InventoryTransactionActivity::class.java)
                intent.putExtra("assignmentId", _assignmentId)
                // An existing id opens that transaction, while the add button below passes 0
                // instead.
                intent.putExtra("inventoryTransactionId", inventoryTransaction.id)
                startActivityForResult(intent, ADD_INVENTORY_REQUEST)
            }
        })
        inventoryRV.adapter = _adapter
        inventoryRV.layoutManager = _manager

        inventoryRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // For example, with 10 children, the first visible item at 35 and 50 items in
                // total, 45 >= 45, so the next page loads.
                val visibleItems = _manager.childCount
                val totalItems = _manager.itemCount
                val currentItem = _manager.findFirstVisibleItemPosition()

                // Load the next page when the list is within 5 items of its end
                if ((visibleItems + currentItem) >= (totalItems - 5) && !_updating && !_reachLast) {
                    refreshDown()
                }
            }
        })

        inventorySRL.setOnRefreshListener {
            refreshUp()
        }

        // This first load uses offset 0 because the list is still empty.
        refreshDown()
        // When attendanceStatus is 2, the add button is hidden and no click listener is attached.
        if(_attendanceStatus == 2) {
            inventoryFAB.visibility = View.GONE
        } else {
            inventoryFAB.visibility = View.VISIBLE
            inventoryFAB.setOnClickListener {
                val intent = Intent(this, InventoryTransactionActivity::class.java)
                intent.putExtra("assignmentId", _assignmentId)
                intent.putExtra("inventoryTransactionId", 0)
                startActivityForResult(intent, ADD_INVENTORY_REQUEST)
            }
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
        if(requestCode == ADD_INVENTORY_REQUEST && resultCode == Activity.RESULT_OK) {
            // Turns the spinner on by hand, because here refreshUp was not started by a swipe.
            inventorySRL.isRefreshing = true
            refreshUp()
        }
    }

    // Fetches from offset 0 and keeps only the entries in front of the current first item,
    // assuming the server returns newest first.
    private fun refreshUp() {
        _updating = true

        InventoryTransactions.fetch(this@InventoryTransactionsActivity, 0, _assignmentId, object : InventoryTransactions.OnFetchListener {
            override fun onSuccess(inventoryTransactions: ArrayList<InventoryTransaction>) {
                // For example, if the head id is 40 and the response is 43, 42, 41, 40, 39, the
                // loop stops at 40 and collects 43, 42, 41. If the head id is missing from the
                // response, the whole page is collected. An empty list gives firstId 0, so every
                // entry is taken.
                val firstId = if(_inventoryTransactions.size > 0) _inventoryTransactions[0].id else 0

                // Collect only the transactions newer than the current first item
                val addInventoryTransactions = ArrayList<InventoryTransaction>()
                for(inventoryTransaction in inventoryTransactions) {
                    if(inventoryTransaction.id == firstId) break
                    else addInventoryTransactions.add(inventoryTransaction)
                }

                // Inserting at an increasing index keeps the response order: 43 goes to 0, 42 to 1
                // and 41 to 2, all ahead of the old 40.
                var i = 0
                for(inventoryTransaction in addInventoryTransactions) {
                    _inventoryTransactions.add(i, inventoryTransaction)
                    i++
                }

                _updating = false
                // Lets scroll paging resume, since new entries change what the end of the list may
                // hold.
                _reachLast = false

                inventorySRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // A 401 logs the user out through User.logout instead of showing the message.
                if(statusCode == 401) User.logout(this@InventoryTransactionsActivity)
                else {
                    Toast.makeText(this@InventoryTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    inventorySRL.isRefreshing = false
                }
            }
        })
    }

    private fun refreshDown() {
        _updating = true

        loadingBottomRL.visibility = View.VISIBLE

        // The current size is the offset, so with 20 items loaded the fetch starts at item 20.
        InventoryTransactions.fetch(this@InventoryTransactionsActivity, _inventoryTransactions.size, _assignmentId, object : InventoryTransactions.OnFetchListener {
            override fun onSuccess(inventoryTransactions: ArrayList<InventoryTransaction>) {
                // An empty page is taken to mean there are no more entries; entries a refresh has
                // already put in front are not added twice.
                if(inventoryTransactions.size == 0) _reachLast = true
                else _inventoryTransactions.addAll(inventoryTransactions.filter { fetched -> _inventoryTransactions.none { it.id == fetched.id } })

                _updating = false

                loadingBottomRL.visibility = View.GONE
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Any failure, 401 included, stops scroll paging until refreshUp clears the flag.
                _reachLast = true

                if(statusCode == 401) User.logout(this@InventoryTransactionsActivity)
                else {
                    Toast.makeText(this@InventoryTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }
}
