/*
 * Lists one customer's orders page by page, holding them in orderCustomers, which OrderAdapter
 * displays by reference. Data arrives only through OrderCustomers.fetch. refreshDown asks for the
 * page after the items already held and appends it, while refreshUp asks from offset 0 and inserts
 * only the entries that come before the current first id. Scrolling near the bottom calls
 * refreshDown unless updating or reachLast is set; pull-to-refresh or an OK result from
 * OrderCustomerActivity calls refreshUp. A 401 from either fetch logs the user out through
 * User.logout, and other errors show the message in a toast.
 */
package id.co.aldavio.simsalestracker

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

import id.co.aldavio.simsalestracker.adapter.OrderAdapter
import id.co.aldavio.simsalestracker.model.collection.OrderCustomers
import id.co.aldavio.simsalestracker.model.singleton.Order
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomer
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_order_customers.*

class OrderCustomersActivity : AppCompatActivity() {

    // Taken from the "customerId" extra, defaulting to 0, and sent with each fetch and each
    // OrderCustomerActivity launch.
    private var customerId = 0

    // Kept as a field because the scroll listener reads its child count, item count and first
    // visible position.
    private val manager = LinearLayoutManager(this)
    // The adapter shares this list, so it is changed in place and each change is followed by
    // notifyDataSetChanged.
    private val orderCustomers = arrayListOf<Order>()
    private var adapter: OrderAdapter ?= null

    // Prevents overlapping fetches; both refresh methods set it at the start and clear it on
    // success or on a non-401 error.
    private var updating = false
    // Stops scroll-triggered loading after an empty or failed bottom fetch; a successful refreshUp
    // resets it.
    private var reachLast = false

    // Identifies results from OrderCustomerActivity in onActivityResult.
    private val ADD_ORDER_REQUEST = 5010

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_customers)

        toolbar.title = "CUSTOMER ORDER"
        if(Build.VERSION.SDK_INT >= 23)
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white,null))
        else
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        customerId = intent.getIntExtra("customerId",0)

        adapter = OrderAdapter(orderCustomers,object : OrderAdapter.OnItemClickListener{
            override fun onClick(orderCustomer: Order) {
                val intent = Intent(this@OrderCustomersActivity, OrderCustomerActivity::class.java)
                intent.putExtra("customerId",customerId)
                intent.putExtra("orderCustomerId",orderCustomer.id)
                startActivityForResult(intent,ADD_ORDER_REQUEST)
            }
        })
        orderRV.adapter = adapter

        orderRV.layoutManager = manager
        orderRV.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = manager.childCount
                val totalItemCount = manager.itemCount
                val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()
                // Loads within five items of the end. With 30 items, 8 visible and the first
                // visible at 16, 24 >= 25 is false, so nothing loads; once the first visible
                // reaches 17, it loads.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5 && !updating && !reachLast)
                    refreshDown()
            }
        })

        orderSRL.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() = refreshUp()
        })

        // Fetches the first page with offset 0, because the list starts empty.
        refreshDown()

        orderFAB.setOnClickListener {
            val intent = Intent(this@OrderCustomersActivity, OrderCustomerActivity::class.java)
            intent.putExtra("customerId",customerId)
            // The add button sends 0 as orderCustomerId, whereas a tapped item sends its own id.
            intent.putExtra("orderCustomerId",0)
            startActivityForResult(intent,ADD_ORDER_REQUEST)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == ADD_ORDER_REQUEST && resultCode == RESULT_OK)
        {
            // Shows the pull spinner for this refresh started from code; refreshUp's callbacks
            // hide it.
            orderSRL.isRefreshing = true
            refreshUp()
        }
    }

    private fun refreshUp()
    {
        updating = true

        OrderCustomers.fetch(this,0,customerId,object :
                OrderCustomers.OnFetchListener{
            override fun onSuccess(orderCustomers: ArrayList<OrderCustomer>) {
                // Falls back to 0 on an empty list, so takeWhile keeps fetched orders until it
                // meets one with id 0.
                val firstId = if(this@OrderCustomersActivity.orderCustomers.size > 0) this@OrderCustomersActivity.orderCustomers[0].id else 0

                // Only the orders newer than the current first one
                val tempOrder = orderCustomers.takeWhile { it.id != firstId }

                // Index-based insertion keeps the fetched order at the top. With first id 7 and
                // fetched [9,8,7,6], 9 and 8 go to positions 0 and 1.
                tempOrder.forEachIndexed { index, orderCustomer ->
                    this@OrderCustomersActivity.orderCustomers.add(index,orderCustomer)
                }

                updating = false
                reachLast = false
                orderSRL.isRefreshing = false

                adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // The 401 path only logs out, leaving updating and the spinner as they were.
                if(statusCode == 401)
                    User.logout(this@OrderCustomersActivity)
                else
                {
                    Toast.makeText(this@OrderCustomersActivity, message, Toast.LENGTH_LONG).show()
                    updating = false
                    orderSRL.isRefreshing = false
                }
            }
        })
    }

    private fun refreshDown()
    {
        updating = true

        loadingBottomRL.visibility = View.VISIBLE

        // Passing the current size as the offset requests the items after those already loaded.
        OrderCustomers.fetch(this,this.orderCustomers.size,customerId,object :
                OrderCustomers.OnFetchListener{
            override fun onSuccess(orderCustomers: ArrayList<OrderCustomer>) {
                // No items means there is nothing more to fetch, so reachLast blocks further
                // scroll loads.
                if(orderCustomers.size == 0)
                    reachLast = true
                else
                    this@OrderCustomersActivity.orderCustomers.addAll(orderCustomers)

                updating = false

                loadingBottomRL.visibility = View.GONE

                adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Set before the status is checked, so any failure halts bottom loading until a
                // refreshUp succeeds.
                reachLast = true

                if(statusCode == 401)
                    User.logout(this@OrderCustomersActivity)
                else
                {
                    Toast.makeText(this@OrderCustomersActivity, message, Toast.LENGTH_LONG).show()
                    updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }
}
