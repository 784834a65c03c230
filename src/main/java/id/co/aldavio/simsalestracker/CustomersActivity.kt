/*
 * Shows a searchable customer list in pages from Customers.fetch, with pages added at the bottom
 * on scroll and pull-to-refresh adding entries at the top. refreshDown requests from offset
 * _customers.size and appends what comes back. refreshUp requests from offset 0 and inserts only
 * the entries that come before the current first item. Both methods mutate the single _customers
 * list that the adapter displays. The _updating and _reachLast flags stop the scroll listener from
 * starting overlapping or pointless loads.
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
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.CustomerAdapter
import id.co.aldavio.simsalestracker.model.collection.Customers
import id.co.aldavio.simsalestracker.model.singleton.Customer
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_customers.*

class CustomersActivity : AppCompatActivity() {

    private var _adapter: CustomerAdapter? = null
    // Set when a bottom page comes back empty or a bottom fetch fails, which stops scroll loading;
    // a successful refreshUp or a new search clears it.
    private var _reachLast = false
    // True while a fetch is in flight; the scroll listener checks it so one scroll gesture cannot
    // start several bottom loads.
    private var _updating = false
    private val _manager = LinearLayoutManager(this)
    // The adapter receives this same instance, so in-place edits followed by notifyDataSetChanged
    // are what update the screen.
    private val _customers = ArrayList<Customer>()
    // Used as the request code for both the add-customer and order screens, so an OK result from
    // either refreshes the list.
    private val ADD_REQUEST = 6001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customers)
        toolbar.title = "Pelanggan"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        searchET.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Every text change empties the list, so refreshDown then fetches from offset 0 with
            // the new query.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                _customers.clear()
                _reachLast = false
                refreshDown()
            }
        })

        searchET.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                when(actionId){
                    EditorInfo.IME_ACTION_SEARCH ->{
                        // The search key reloads the same way as typing, then hides the keyboard;
                        // returning true marks the action as consumed.
                        _customers.clear()
                        _reachLast = false
                        refreshDown()
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        return true
                    }
                }
                return false
            }
        })

        _adapter = CustomerAdapter(_customers, object : CustomerAdapter.OnOrderClickListener{
            override fun onClick(customer: Customer) {
                val intent = Intent(this@CustomersActivity, OrderCustomersActivity::class.java)
                intent.putExtra("customerId", customer.id)
                startActivityForResult(intent, ADD_REQUEST)
            }

        })
        customersRV.adapter = _adapter
        customersRV.layoutManager = _manager
        customersRV.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val c = _manager.childCount
                val total = _manager.itemCount
                val fvi = _manager.findFirstVisibleItemPosition()
                // Loads the next page when the last visible row is within five of the end; for
                // example, 10 rows visible from position 40 of 52 gives 50 >= 47, so a load
                // starts.
                if(fvi + c >= total - 5 && !_updating && !_reachLast){
                    refreshDown()
                }
            }
        })

        customersSRL.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refreshUp()
            }

        })

        refreshDown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_add_customer -> {
                startActivityForResult(Intent(this, AddCustomerActivity::class.java), ADD_REQUEST)
                true
            }
            android.R.id.home ->{
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.customers, menu)
        return true
    }

    // Only an OK result from a screen opened with ADD_REQUEST refreshes; the spinner is shown by
    // hand because no swipe gesture started it.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if(requestCode == ADD_REQUEST && resultCode == Activity.RESULT_OK){
            customersSRL.isRefreshing = true
            refreshUp()
        }
    }

    private fun refreshUp(){
        _updating = true
        Customers.fetch(this, 0, searchET.text.toString(), object : Customers.OnFetchListener{
            override fun onSuccess(customers: ArrayList<Customer>) {
                // With an empty list, firstId is 0, so every fetched customer whose id is not 0
                // counts as new.
                val firstId = if (_customers.size > 0) _customers[0].id else 0
                val temp = ArrayList<Customer>()

                // Takes fetched customers up to the first one matching the current top id, meaning
                // the leading entries not yet shown.
                for(customer in customers){
                    if(customer.id != firstId)
                        temp.add(customer)
                    else
                        break
                }

                // Inserting at rising indexes keeps the fetched order at the top: temp [A,B] over
                // the list [C,D] gives [A,B,C,D].
                var i = 0
                for(customer in temp){
                    _customers.add(i++, customer)
                }
                _updating = false
                // A successful top refresh re-enables bottom paging, even if an earlier bottom
                // fetch had hit the end.
                _reachLast = false
                customersSRL.isRefreshing = false
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // On 401 the user is logged out and the flags and spinner are left as they are.
                if(statusCode == 401){
                    User.logout(this@CustomersActivity)
                } else {
                    Toast.makeText(this@CustomersActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    customersSRL.isRefreshing = false
                }
            }
        })
    }

    private fun refreshDown(){
        _updating = true
        loadingBottomRL.visibility = View.VISIBLE
        val query = searchET.text.toString()
        Customers.fetch(this, _customers.size, query, object : Customers.OnFetchListener{
            override fun onSuccess(customers: ArrayList<Customer>) {
                // A page for a query typed over since is left to the newer fetch.
                if (query != searchET.text.toString()) return
                // An empty page means there is nothing past the current offset.
                if (customers.size == 0) {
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
                if (query != searchET.text.toString()) return
                // Any error, including 401, blocks further scroll loading until a refreshUp
                // succeeds.
                _reachLast = true
                if(statusCode == 401){
                    User.logout(this@CustomersActivity)
                } else {
                    Toast.makeText(this@CustomersActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.visibility = View.GONE
                }
            }
        })
    }

}
