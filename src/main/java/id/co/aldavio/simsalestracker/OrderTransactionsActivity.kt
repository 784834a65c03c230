/*
 * Shows a paged list of order transactions for one assignment, and lets the user open an order or
 * start a new one in OrderTransactionActivity. refreshDown appends older pages as the list nears
 * its end. refreshUp runs on pull-to-refresh or when the child screen returns RESULT_OK; it
 * fetches the first page and prepends only entries newer than the current head. Both fetches share
 * _orderTransactions, which the adapter displays. They also share the _updating and _reachLast
 * flags, which keep the scroll listener from starting overlapping or needless requests.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.OrderAdapter
import id.co.aldavio.simsalestracker.model.collection.OrderTransactions
import id.co.aldavio.simsalestracker.model.singleton.Order
import id.co.aldavio.simsalestracker.model.singleton.OrderTransaction
import id.co.aldavio.simsalestracker.model.singleton.User

class OrderTransactionsActivity : AppCompatActivity() {

    private var _adapter : OrderAdapter? = null
    private val _manager = LinearLayoutManager(this)
    private val _orderTransactions = ArrayList<Order>()
    /**
     * Set when a page comes back empty or a downward fetch fails, which stops further
     * scroll-triggered loads; refreshUp clears it again.
     */
    private var _reachLast = false
    /**
     * True while any fetch is in flight, so scrolling cannot start a second request on top of it.
     */
    private var _updating = false
    private var _assignmentId = 0
    private var _attendanceStatus = 0
    /**
     * Used for both opening an existing order and creating a new one, so either path refreshes the
     * list on RESULT_OK.
     */
    private val ADD_ORDER_REQUEST = 1010

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_transactions)

        findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).title = "SALES ORDER"
        if (Build.VERSION.SDK_INT >= 23) {
            findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).setTitleTextColor(this.resources.getColor(android.R.color.white, null))
        } else {
            findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).setTitleTextColor(this.resources.getColor(android.R.color.white))
        }
        setSupportActionBar(findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _assignmentId = intent.getIntExtra("assignmentId", 0)
        _attendanceStatus = intent.getIntExtra("attendanceStatus", 0)

        // Tapping a row passes the order's id, while the add button below passes 0, so the child
        // screen receives the same extras for both cases.
        _adapter = OrderAdapter(_orderTransactions, object: OrderAdapter.OnItemClickListener {
            override fun onClick(orderTransaction: Order) {
                val intent = Intent(this@OrderTransactionsActivity, OrderTransactionActivity::class.java)
                intent.putExtra("assignmentId", _assignmentId)
                intent.putExtra("orderTransactionId", orderTransaction.id)
                startActivityForResult(intent, ADD_ORDER_REQUEST)
            }
        })

        this.findViewById<RecyclerView>(R.id.orderRV).adapter = _adapter
        this.findViewById<RecyclerView>(R.id.orderRV).layoutManager = _manager

        this.findViewById<RecyclerView>(R.id.orderRV).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount : Int = _manager.childCount
                val totalItemCount : Int = _manager.itemCount
                val firstVisibleItemPosition : Int = _manager.findFirstVisibleItemPosition()
                // Loads the next page once the last visible row is within five of the end: with 8
                // visible rows, first position 12 and 25 items, 8 + 12 = 20 >= 20 triggers a
                // fetch.
                if ((visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - 5) && !_updating && !_reachLast)
                {
                    refreshDown()
                }
            }
        })

        this.findViewById<SwipeRefreshLayout>(R.id.orderSRL).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshUp()
            }
        })

        // Loads the first page; the list is empty, so the offset is 0.
        refreshDown()

        // When the attendanceStatus extra is 2, the add button is hidden, but existing orders can
        // still be opened from the list.
        if (_attendanceStatus == 2) {
            this.findViewById<FloatingActionButton>(R.id.orderFAB).visibility = View.GONE
        }
        else {
            this.findViewById<FloatingActionButton>(R.id.orderFAB).visibility = View.VISIBLE
            this.findViewById<FloatingActionButton>(R.id.orderFAB).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent = Intent(this@OrderTransactionsActivity, OrderTransactionActivity::class.java)
                    intent.putExtra("assignmentId", _assignmentId)
                    intent.putExtra("orderTransactionId", 0)
                    startActivityForResult(intent, ADD_ORDER_REQUEST)
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ADD_ORDER_REQUEST && resultCode == Activity.RESULT_OK) {
            // Turns the spinner on by hand, because this path calls refreshUp directly rather than
            // through the swipe gesture.
            this.findViewById<SwipeRefreshLayout>(R.id.orderSRL).isRefreshing = true
            refreshUp()
        }
    }

    private fun refreshUp() {
        _updating = true
        OrderTransactions.fetch(this, 0, _assignmentId, object: OrderTransactions.OnFetchListener {
            override fun onSuccess(orderTransactions: ArrayList<OrderTransaction>) {
                // An empty list yields 0, so every fetched entry is treated as new.
                val latestId = if (_orderTransactions.size > 0) _orderTransactions[0].id else 0
                var index = 0

                // Assumes newest-first order: with a list of [5,4,3] and a fetched page of
                // [7,6,5,4], this keeps [7,6]. If 5 is not in the page, the whole page is kept.
                val ordersToAdd = orderTransactions.takeWhile { it.id != latestId }

                for (order in ordersToAdd)
                {
                    // Inserting at a rising index keeps the fetched order, so [7,6] lands as
                    // [7,6,5,4,3].
                    _orderTransactions.add(index, order)
                    index++
                }

                _updating = false
                // New items may have been prepended, so downward paging is allowed again.
                _reachLast = false
                this@OrderTransactionsActivity.findViewById<SwipeRefreshLayout>(R.id.orderSRL).isRefreshing = false
                this@OrderTransactionsActivity._adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if (statusCode == 401) {
                    User.logout(this@OrderTransactionsActivity)
                }
                else {
                    Toast.makeText(this@OrderTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    this@OrderTransactionsActivity.findViewById<SwipeRefreshLayout>(R.id.orderSRL).isRefreshing = false
                }
            }
        })
    }

    private fun refreshDown() {
        _updating = true
        this.findViewById<RelativeLayout>(R.id.loadingBottomRL).visibility = View.VISIBLE
        // The offset is the current list size, so each call asks for the rows after those already
        // shown.
        OrderTransactions.fetch(this, _orderTransactions.size, _assignmentId, object: OrderTransactions.OnFetchListener {
            override fun onSuccess(orderTransactions: ArrayList<OrderTransaction>) {
                // An empty page means there is nothing older; it marks the end instead of adding
                // anything.
                if (orderTransactions.size == 0)
                    _reachLast = true
                else
                    // entries a refresh has already put in front are not added twice
                    _orderTransactions.addAll(orderTransactions.filter { fetched -> _orderTransactions.none { it.id == fetched.id } })

                _updating = false
                this@OrderTransactionsActivity.findViewById<RelativeLayout>(R.id.loadingBottomRL).visibility = View.GONE
                this@OrderTransactionsActivity._adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Any error stops further scroll-triggered loads until a refreshUp succeeds.
                _reachLast = true
                if (statusCode == 401) {
                    User.logout(this@OrderTransactionsActivity)
                }
                else {
                    Toast.makeText(this@OrderTransactionsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    this@OrderTransactionsActivity.findViewById<RelativeLayout>(R.id.loadingBottomRL).visibility = View.GONE
                }
            }
        })
    }
}
