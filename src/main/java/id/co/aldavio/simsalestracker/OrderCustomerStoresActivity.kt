/*
 * Shows a paged, scrollable list of orders for one customer store, loaded through
 * OrderCustomerStores.fetch and held in orderCustomerStores, which the OrderAdapter renders
 * directly. refreshDown appends the next page, using the current list size as the offset; it runs
 * on start and whenever scrolling nears the end. refreshUp fetches from offset 0 and prepends only
 * the entries ahead of the current first id. The updating and reachLast flags gate the scroll
 * trigger, so only one bottom load runs at a time and none runs after an empty or failed page.
 * Tapping an order or the add button starts OrderCustomerStoreActivity for a result, and an OK
 * result runs refreshUp.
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
import id.co.aldavio.simsalestracker.model.collection.OrderCustomerStores
import id.co.aldavio.simsalestracker.model.singleton.Order
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomerStore
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_order_customer_stores.*

class OrderCustomerStoresActivity : AppCompatActivity() {

    // Read once from the launching intent's "customerStoreId" extra, 0 when absent, and passed to
    // every fetch and every child activity launch.
    private var customerStoreId = 0

    private val manager = LinearLayoutManager(this)
    // The adapter holds this same list by reference, so every change here must be followed by
    // notifyDataSetChanged.
    private val orderCustomerStores = arrayListOf<Order>()
    private var adapter: OrderAdapter ?= null

    // True while a fetch is in flight; the scroll listener does not start another load while it is
    // set.
    private var updating = false
    // Set when a bottom fetch returns no items or fails; a successful refreshUp clears it, which
    // turns scroll loading back on.
    private var reachLast = false

    // Request code checked in onActivityResult for both the item-click and add-button launches.
    private val ADD_ORDER_REQUEST = 7010

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_customer_stores)

        toolbar.title = "CUSTOMER ORDER"
        // getColor(int, Theme) exists from API 23; older releases use the single-argument form.
        if(Build.VERSION.SDK_INT >= 23)
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white,null))
        else
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        customerStoreId = intent.getIntExtra("customerStoreId",0)

        adapter = OrderAdapter(orderCustomerStores,object : OrderAdapter.OnItemClickListener{
            override fun onClick(orderCustomerStore: Order) {
                val intent = Intent(this@OrderCustomerStoresActivity, OrderCustomerStoreActivity::class.java)
                intent.putExtra("customerStoreId",customerStoreId)
                intent.putExtra("orderCustomerStoreId",orderCustomerStore.id)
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
                // Loads when the last visible position is within five of the end, e.g. 20 items, 6
                // visible, first at 9: 6+9=15 >= 20-5, so refreshDown runs.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5 && !updating && !reachLast)
                    refreshDown()
            }
        })

        orderSRL.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() = refreshUp()
        })

        // Initial load; the list is empty here, so the offset passed is 0.
        refreshDown()

        orderFAB.setOnClickListener {
            val intent = Intent(this@OrderCustomerStoresActivity, OrderCustomerStoreActivity::class.java)
            intent.putExtra("customerStoreId",customerStoreId)
            // Sends 0 here, whereas an item click sends the tapped order's id.
            intent.putExtra("orderCustomerStoreId",0)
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
        // Any other result, such as a cancel, leaves the list untouched.
        if(requestCode == ADD_ORDER_REQUEST && resultCode == RESULT_OK)
        {
            orderSRL.isRefreshing = true
            refreshUp()
        }
    }

    private fun refreshUp()
    {
        updating = true

        OrderCustomerStores.fetch(this,0,customerStoreId,object :
                OrderCustomerStores.OnFetchListener{
            override fun onSuccess(orderCustomerStores: ArrayList<OrderCustomerStore>) {
                // firstId is 0 when the list is empty, so every fetched item is taken unless one
                // has id 0.
                val firstId = if(this@OrderCustomerStoresActivity.orderCustomerStores.size > 0) this@OrderCustomerStoresActivity.orderCustomerStores[0].id else 0

                // Only the orders newer than the current first one
                val tempOrder = orderCustomerStores.takeWhile { it.id != firstId }

                // Inserting at the running index keeps the fetched order. For example, with
                // current first id 42 and fetched ids [45,44,42,41], 45 and 44 go to positions 0
                // and 1 ahead of 42. If firstId is not in the fetched page, the whole page is
                // prepended.
                tempOrder.forEachIndexed { index, orderCustomerStore ->
                    this@OrderCustomerStoresActivity.orderCustomerStores.add(index,orderCustomerStore)
                }

                updating = false
                reachLast = false
                orderSRL.isRefreshing = false

                adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // On 401 the user is logged out, and updating and the spinner are not reset.
                if(statusCode == 401)
                    User.logout(this@OrderCustomerStoresActivity)
                else
                {
                    Toast.makeText(this@OrderCustomerStoresActivity, message, Toast.LENGTH_LONG).show()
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

        // The offset equals the number of orders already held, so each call asks for the items
        // after them.
        OrderCustomerStores.fetch(this,this.orderCustomerStores.size,customerStoreId,object :
                OrderCustomerStores.OnFetchListener{
            override fun onSuccess(orderCustomerStores: ArrayList<OrderCustomerStore>) {
                // An empty page marks the end, so the scroll listener stops requesting more.
                if(orderCustomerStores.size == 0)
                    reachLast = true
                else
                    this@OrderCustomerStoresActivity.orderCustomerStores.addAll(orderCustomerStores)

                updating = false

                loadingBottomRL.visibility = View.GONE

                adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Set before the status check, so any failure stops further scroll loads until
                // refreshUp succeeds.
                reachLast = true

                if(statusCode == 401)
                    User.logout(this@OrderCustomerStoresActivity)
                else
                {
                    Toast.makeText(this@OrderCustomerStoresActivity, message, Toast.LENGTH_LONG).show()
                    updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }
}
