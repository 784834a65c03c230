/*
 * Shows a store's customers in a paged, searchable list and opens the ordering or adding screens
 * from it. Two routines load data, and both share the _customers list and the _updating and
 * _reachLast flags. refreshDown appends the next page, using the list size as the offset.
 * refreshUp fetches from offset zero and prepends whatever sits above the current first entry.
 * Typing, the search key, nearing the list end and creation all use refreshDown, while
 * pull-to-refresh and a successful return from a child screen use refreshUp.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.CustomerAdapter
import id.co.aldavio.simsalestracker.model.collection.Customers
import id.co.aldavio.simsalestracker.model.singleton.Customer
import id.co.aldavio.simsalestracker.model.singleton.User

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_customer_stores.*

class CustomerStoresActivity : AppCompatActivity() {

    // The scroll listener reads this same manager to find how close the visible rows are to the
    // end.
    private val _manager = LinearLayoutManager(this)
    // Shared with the adapter by reference, so changes appear after notifyDataSetChanged; its size
    // also serves as the paging offset.
    private val _customers = ArrayList<Customer>()
    private var _adapter : CustomerAdapter? = null
    private var _storeId = 0
    // Set while a fetch runs so the scroll listener does not start another page load.
    private var _updating = false
    // Set once a page comes back empty or a page load fails, which stops scroll-triggered loads
    // until refreshUp or a new search clears it.
    private var _reachLast = false
    private var _attendanceStatus = 0

    // Used for both the order screen and the add screen, so a RESULT_OK from either one refreshes
    // the list.
    private val ADD_REQUEST = 7001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_stores)
        toolbar.title = "Pelanggan"
        // getColor with a theme argument exists from API 23; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        }else{
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Missing extras fall back to 0.
        _storeId = intent.getIntExtra("storeId", 0)
        _attendanceStatus = intent.getIntExtra("attendanceStatus", 0)

        searchET.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each text change empties the list first, so the next fetch starts at offset 0 with
            // the new query.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                _customers.clear()
                _reachLast = false
                refreshDown()
            }

        })

        // The search key does the same reload and also hides the keyboard; returning true marks
        // the action as handled.
        searchET.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                _customers.clear()
                _reachLast = false
                refreshDown()

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        _adapter = CustomerAdapter(_customers, object : CustomerAdapter.OnOrderClickListener {
            override fun onClick(customer: Customer) {
                // When the attendance status is 2, taps do nothing, which matches the add menu not
                // being inflated.
                if(_attendanceStatus != 2) {
                    val intent = Intent(this@CustomerStoresActivity, OrderCustomerStoresActivity::class.java)
                    intent.putExtra("customerStoreId", customer.id)
                    startActivityForResult(intent, ADD_REQUEST)
                }
            }

        })

        customersRV.adapter = _adapter
        customersRV.layoutManager = _manager

        customersRV.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = _manager.childCount
                val totalItemCount = _manager.itemCount
                val firstVisibleItemPosition = _manager.findFirstVisibleItemPosition()
                // Loads early: with 10 visible rows starting at position 36 in 50 items, 46 >= 45,
                // so the next page is requested five rows before the end.
                if(visibleItemCount + firstVisibleItemPosition >= totalItemCount - 5){

                    if(!_updating && !_reachLast){
                        refreshDown()
                    }
                }
            }
        })

        customersSRL.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refreshUp()
            }
        })

        // The first page is fetched at offset 0 because the list is still empty.
        refreshDown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if(id == android.R.id.home){
            finish()
            return true
        }else if(id == R.id.action_add_customer){
            val intent = Intent(this@CustomerStoresActivity, AddCustomerStoreActivity::class.java)
            intent.putExtra("storeId", _storeId)
            startActivityForResult(intent, ADD_REQUEST)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // A status of 2 leaves the menu empty, so the add action cannot be chosen.
        if(_attendanceStatus != 2) {
            menuInflater.inflate(R.menu.customers, menu)
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == ADD_REQUEST && resultCode == Activity.RESULT_OK){
            // Shows the spinner by hand because this refreshUp call was not started by a pull
            // gesture.
            customersSRL.isRefreshing = true
            refreshUp()
        }
    }

    private fun refreshUp(){
        _updating = true
        Customers.fetch(this@CustomerStoresActivity, _storeId, 0, searchET.text.toString(), object : Customers.OnFetchListener{
            override fun onSuccess(customers: ArrayList<Customer>) {
                // An empty list gives 0 as the marker id.
                val prevTop = if (_customers.size > 0) _customers[0].id else 0

                // Only the entries newer than the current top one are prepended
                val diffCustomers = customers.takeWhile { it.id != prevTop }

                // Inserting at increasing indexes keeps the fetched order: if the fetched ids are
                // 9, 8, 7 and the top is 7, then 9 goes to index 0 and 8 to index 1, above 7.
                diffCustomers.forEachIndexed { index, customer ->
                    _customers.add(index, customer)
                }

                _updating = false
                // New entries at the top may mean more pages exist, so scroll loading is allowed
                // again.
                _reachLast = false
                customersSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // On 401 the flags and spinner are left as they are and the user is logged out.
                if(statusCode == 401){
                    User.logout(this@CustomerStoresActivity)
                }else {
                    Toast.makeText(this@CustomerStoresActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    customersSRL.isRefreshing = false
                }
            }

        })
    }

    private fun refreshDown(){
        _updating = true

        loadingBottomRL.visibility = View.VISIBLE

        // The offset equals the current count, so with 20 customers loaded the request asks for
        // the page after them.
        val query = searchET.text.toString()
        Customers.fetch(this@CustomerStoresActivity, _storeId, _customers.size, query, object : Customers.OnFetchListener{
            override fun onSuccess(customers: ArrayList<Customer>) {
                // A page for a query typed over since is left to the newer fetch.
                if(query != searchET.text.toString()) return
                // An empty page marks the end, and later scrolls then stop calling this.
                if(customers.size == 0){
                    _reachLast = true
                }else{
                    // entries already shown, put in front by a refresh or by a fetch of the same query, are
                    // not added twice
                    _customers.addAll(customers.filter { fetched -> _customers.none { it.id == fetched.id } })
                }

                _updating = false

                loadingBottomRL.visibility = View.GONE

                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if(query != searchET.text.toString()) return
                // Set before the status check, so a failed page also stops scroll loading until
                // refreshUp runs.
                _reachLast = true

                if(statusCode == 401){
                    User.logout(this@CustomerStoresActivity)
                }else {
                    Toast.makeText(this@CustomerStoresActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }

        })
    }
}
