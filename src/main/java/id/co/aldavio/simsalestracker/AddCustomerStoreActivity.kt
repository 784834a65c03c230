/*
 * Same customer form as the general add flow, but tied to a store. The integer extra "storeId" is
 * read once in onCreate and passed to Customer.submitForStore, while field definitions come from
 * CustomerProfiles.fetchForStore. Fetched definitions feed the adapter and are copied into a value
 * list with blank values. Edits reported by the adapter are merged into that list by profile id,
 * and the send action submits it. Success finishes with RESULT_OK, a 401 logs out, and other
 * errors show a toast and hide the overlay.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.CustomerProfileEditAdapter
import id.co.aldavio.simsalestracker.model.collection.CustomerProfiles
import id.co.aldavio.simsalestracker.model.singleton.Customer
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_add_customer_store.*

class AddCustomerStoreActivity: AppCompatActivity() {
    // Store the new customer is attached to. It stays 0 when the extra is absent, and that 0 is
    // sent as is.
    private var _storeId = 0
    private val _manager = LinearLayoutManager(this)
    private val _customerProfiles = ArrayList<CustomerProfile>()
    private val _customerProfileValues = ArrayList<CustomerProfile>()
    private lateinit var _adapter: CustomerProfileEditAdapter

    @SuppressWarnings("deprecation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer_store)

        toolbar.title = "Tambah Pelanggan"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar!!.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Read before refresh runs and before the menu exists, so a submit sees the intent's
        // value.
        _storeId = intent.getIntExtra("storeId", 0)

        _adapter = CustomerProfileEditAdapter(_customerProfiles, object : CustomerProfileEditAdapter.OnValueChangeListener {
            // Finds the entry whose id matches. With ids 2, 5 and 8, an edit to id 8 scans all
            // three and overwrites the last. An unknown id gets a new entry holding only id and
            // value, with no name or required flag.
            override fun onChanged(profileId: Int, value: String) {
                var updated = false
                val profilesSize = _customerProfileValues.size
                for (i in 0..(profilesSize-1)) {
                    if (_customerProfileValues[i].id == profileId) {
                        _customerProfileValues[i].value = value
                        updated = true
                        break
                    }
                }

                if (!updated) {
                    val customerProfile = CustomerProfile()
                    customerProfile.id = profileId
                    customerProfile.value = value
                    _customerProfileValues.add(customerProfile)
                }
            }
        })

        customerRV.adapter = _adapter
        customerRV.layoutManager = _manager

        refresh()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                return true
            }
            R.id.action_send_customer -> {
                loadingRL.visibility = View.VISIBLE
                // Sends every entry of the value list, including fields left blank, together with
                // _storeId.
                Customer.submitForStore(this, _storeId, _customerProfileValues, object : Customer.OnSubmitListener {
                    override fun onSuccess(customer: Customer) {
                        setResult(Activity.RESULT_OK)
                        this@AddCustomerStoreActivity.finish()
                    }

                    override fun onError(statusCode: Int, message: String) {
                        if (statusCode == 401) {
                            User.logout(this@AddCustomerStoreActivity)
                        } else {
                            Toast.makeText(this@AddCustomerStoreActivity, message, Toast.LENGTH_LONG).show()
                            // The overlay is hidden only on this non-401 error path; success
                            // finishes the activity instead.
                            loadingRL.visibility = View.GONE
                        }
                    }
                })
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        // Reuses the add-customer menu, so the send action arrives as action_send_customer in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.add_customer, menu)

        return true
    }

    // Appends to both lists on every successful fetch without clearing them first.
    fun refresh () {
        loadingRL.visibility = View.VISIBLE

        // The fetch receives no store id; only the submit carries _storeId.
        CustomerProfiles.fetchForStore(this, object: CustomerProfiles.OnFetchListener {
            override fun onSuccess(customerProfiles: ArrayList<CustomerProfile>) {
                _customerProfiles.addAll(customerProfiles)
                _adapter.notifyDataSetChanged()

                val customerProfilesSize = _customerProfiles.size
                // With three definitions the loop runs for 0, 1 and 2; with none, 0..-1 is empty
                // and no values are added.
                for (i in 0..(customerProfilesSize-1)) {
                    val profile = CustomerProfile()
                    profile.id = _customerProfiles[i].id
                    profile.name = _customerProfiles[i].name
                    // Starts blank so that untouched fields still appear in the submitted list
                    // with their id, name and required flag.
                    profile.value = ""
                    profile.setRequired(_customerProfiles[i].isRequired())
                    _customerProfileValues.add(profile)
                }

                loadingRL.visibility = View.GONE
            }

            override fun onError(statusCode: Int, message: String) {
                if (statusCode == 401) {
                    User.logout(this@AddCustomerStoreActivity)
                } else {
                    Toast.makeText(this@AddCustomerStoreActivity, message, Toast.LENGTH_LONG).show()
                    loadingRL.visibility = View.GONE
                }
            }
        })
    }
}
