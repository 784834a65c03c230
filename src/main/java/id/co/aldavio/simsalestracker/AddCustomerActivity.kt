/*
 * Builds a form for creating a customer. refresh fetches the profile field definitions, shows them
 * through CustomerProfileEditAdapter and copies each into a separate value list with a blank
 * value. The adapter reports edits through onChanged, which writes them into that value list by
 * profile id. The send action submits the whole value list through Customer.submit. Success
 * returns RESULT_OK and closes; a 401 logs out, and other errors show a toast and hide the loading
 * overlay.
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
import kotlinx.android.synthetic.main.activity_add_customer.*

class AddCustomerActivity: AppCompatActivity() {
    private val _manager = LinearLayoutManager(this)
    // Field definitions as fetched; the adapter renders this list directly, so it must be filled
    // before notifyDataSetChanged is called.
    private val _customerProfiles = ArrayList<CustomerProfile>()
    // Values sent on submit, keyed by profile id. refresh fills it with new objects rather than
    // the definitions themselves, so edits do not alter the displayed entries.
    private val _customerProfileValues = ArrayList<CustomerProfile>()
    private lateinit var _adapter: CustomerProfileEditAdapter

    @SuppressWarnings("deprecation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer)

        toolbar.title = "Tambah Pelanggan"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            // Below API 23 only the one-argument getColor without a theme is available.
            toolbar!!.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _adapter = CustomerProfileEditAdapter(_customerProfiles, object : CustomerProfileEditAdapter.OnValueChangeListener {
            // Linear search by id. With ids 4, 7 and 9, an edit to id 7 overwrites the second
            // entry and stops. An id not yet present is appended with only id and value set, so
            // that entry has no name or required flag.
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
                // On success the overlay is left visible because the activity finishes. On a 401
                // it also stays up while User.logout takes over.
                loadingRL.visibility = View.VISIBLE
                Customer.submit(this, _customerProfileValues, object : Customer.OnSubmitListener {
                    override fun onSuccess(customer: Customer) {
                        setResult(Activity.RESULT_OK)
                        this@AddCustomerActivity.finish()
                    }

                    override fun onError(statusCode: Int, message: String) {
                        if (statusCode == 401) {
                            User.logout(this@AddCustomerActivity)
                        } else {
                            Toast.makeText(this@AddCustomerActivity, message, Toast.LENGTH_LONG).show()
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
        inflater.inflate(R.menu.add_customer, menu)

        return true
    }

    // Each successful fetch appends to both lists and clears neither.
    fun refresh () {
        loadingRL.visibility = View.VISIBLE

        CustomerProfiles.fetch(this, object: CustomerProfiles.OnFetchListener {
            override fun onSuccess(customerProfiles: ArrayList<CustomerProfile>) {
                _customerProfiles.addAll(customerProfiles)
                _adapter.notifyDataSetChanged()

                val customerProfilesSize = _customerProfiles.size
                // For an empty result the range 0..-1 has no elements, so no values are added and
                // the form stays empty.
                for (i in 0..(customerProfilesSize-1)) {
                    val profile = CustomerProfile()
                    profile.id = _customerProfiles[i].id
                    profile.name = _customerProfiles[i].name
                    // Every field starts blank, so fields the user never touches are still
                    // submitted, carrying that blank value.
                    profile.value = ""
                    profile.setRequired(_customerProfiles[i].isRequired())
                    _customerProfileValues.add(profile)
                }

                loadingRL.visibility = View.GONE
            }

            override fun onError(statusCode: Int, message: String) {
                if (statusCode == 401) {
                    User.logout(this@AddCustomerActivity)
                } else {
                    Toast.makeText(this@AddCustomerActivity, message, Toast.LENGTH_LONG).show()
                    loadingRL.visibility = View.GONE
                }
            }
        })
    }
}
