/*
 * Lets the user pick a store category and hands the choice back to the activity that started it.
 * The adapter is built over an empty list, and StoreCategories.fetch then fills that same list and
 * tells the adapter to redraw. Tapping a category returns its id and name with RESULT_OK and
 * closes the screen. A 401 error logs the user out, and other errors only show a toast.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.CategoryAdapter
import id.co.aldavio.simsalestracker.model.collection.StoreCategories
import id.co.aldavio.simsalestracker.model.singleton.Category
import id.co.aldavio.simsalestracker.model.singleton.User
import java.net.HttpURLConnection

class StoreCategorySelectorActivity : AppCompatActivity()
{
    private lateinit var _adapter : CategoryAdapter
    private val _manager = LinearLayoutManager(this)
    /**
     * The adapter is given this exact list. Filling it in place and notifying the adapter updates
     * the rows, while assigning a new list would leave the adapter showing the old one.
     */
    private val _categories = arrayListOf<Category>()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_category_selector)

        // Category type 4 lists store categories
        _adapter = CategoryAdapter(_categories, 4, object : CategoryAdapter.OnSelectListener {
            // The caller receives the choice in its onActivityResult under the extras "id" and
            // "name".
            override fun onClick(category: Category) {
                val intent = Intent().apply {
                    putExtra("id", category.id)
                    putExtra("name", category.name)
                }

                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        findViewById<RecyclerView>(R.id.categoryRV).apply {
            adapter = _adapter
            layoutManager = _manager
        }

        StoreCategories.fetch(this, object : StoreCategories.OnFetchListener {
            override fun onSuccess(categories: ArrayList<Category>) {
                // The fetched categories are appended to the list. This only happens once, from
                // onCreate, so the list starts empty and gets no duplicates.
                _categories.addAll(categories)
                _adapter.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    User.logout(this@StoreCategorySelectorActivity)
                } else {
                    Toast.makeText(this@StoreCategorySelectorActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
