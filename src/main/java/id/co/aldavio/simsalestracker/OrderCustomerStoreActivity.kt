/*
 * Edits one customer-store order: a list of order detail rows with a live total price, plus a grid
 * of attached photos. onCreate reads the store and order ids from the launching intent, hands the
 * shared detail, product and image lists to two adapters, loads the product catalog, and then
 * either loads an existing order (nonzero id, add and submit buttons hidden) or starts an empty
 * new one. Row edits and deletions come back through adapter listeners that recompute the total.
 * Photos return from the camera activity through onActivityResult. The adapters hold these same
 * list objects, so every change to a list is followed by notifyDataSetChanged.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.OrderDetailAdapter
import id.co.aldavio.simsalestracker.adapter.OrderImageAdapter
import id.co.aldavio.simsalestracker.model.collection.Products
import id.co.aldavio.simsalestracker.model.singleton.Order
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomerStore
import id.co.aldavio.simsalestracker.model.singleton.OrderDetail
import id.co.aldavio.simsalestracker.model.singleton.Product
import id.co.aldavio.simsalestracker.model.singleton.User

import java.io.FileOutputStream
import java.text.DecimalFormat

class OrderCustomerStoreActivity : AppCompatActivity() {
    private var _adapter : OrderDetailAdapter? = null
    private val _manager : LinearLayoutManager = LinearLayoutManager(this)
    /**
     * Filled only by the catalog fetch in onCreate; the detail adapter reads this same list, so
     * appending to it and then notifying is enough to show the products.
     */
    private val _products : ArrayList<Product> = ArrayList<Product>()

    private var _imagesAdapter : OrderImageAdapter? = null
    private val _imagesManager : GridLayoutManager = GridLayoutManager(this, 5)

    /**
     * Set in onAddImage just before the camera is launched and read back in onActivityResult, so
     * it must still point at the file the camera wrote when the result arrives.
     */
    private var _imageFileUri : Uri? = null

    /**
     * onActivityResult ignores any result whose request code differs from this one.
     */
    private val PICK_PICTURE_REQUEST : Int = 7081

    /**
     * Holds image Uris as strings: appended from a fetched order or after each camera shot, and
     * sent unchanged on submit.
     */
    val _orderCustomerStoreImages : ArrayList<String> = ArrayList<String>()
    val _orderCustomerStoreDetails : ArrayList<OrderDetail> = ArrayList<OrderDetail>()
    /**
     * Both ids default to 0 when the intent lacks the extra; an order id of 0 means a new order.
     */
    var _customerStoreId : Int = 0
    var _orderCustomerStoreId : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_customer_store)
        // A screen recreated while the camera was open still knows where the photo goes.
        _imageFileUri = savedInstanceState?.getParcelable("imageFileUri")

        findViewById<Toolbar>(R.id.toolbar).title = "CUSTOMER ORDER"

        if (Build.VERSION.SDK_INT >= 23) findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white, null))
        else findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white))

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        _customerStoreId = intent.getIntExtra("customerStoreId", 0)
        _orderCustomerStoreId = intent.getIntExtra("orderCustomerStoreId", 0)

        // adapters
        _adapter = OrderDetailAdapter(_orderCustomerStoreDetails, _products, object : OrderDetailAdapter.OnValueUpdatedListener{
            override fun onUpdated(orderCustomerStoreDetail: OrderDetail) {

                // update the data
                for (i in 0.._orderCustomerStoreDetails.size - 1) {
                    // Rows are matched by id rather than position; if no id matches, the update is
                    // dropped but the total below is still recomputed.
                    if (_orderCustomerStoreDetails[i].id == orderCustomerStoreDetail.id) {
                        _orderCustomerStoreDetails[i] = orderCustomerStoreDetail
                        break
                    }
                }

                // The total is the sum of every row's nettPrice, e.g. rows of 15000 and 2500 give
                // 17500, which DecimalFormat prints with the default locale's grouping.
                var totalPrice = 0
                for (i in 0.._orderCustomerStoreDetails.size - 1) totalPrice += _orderCustomerStoreDetails[i].nettPrice

                val formater = DecimalFormat()
                findViewById<TextView>(R.id.totalPriceTV).text = "HARGA TOTAL : IDR ${formater.format(totalPrice)}"
            }
        }, object : OrderDetailAdapter.OnDeleteItemListener{
            override fun onDeleted(position: Int) {
                // The position comes from the adapter, so it indexes this same list; the total is
                // then recomputed from the remaining rows.
                _orderCustomerStoreDetails.removeAt(position)
                _adapter!!.notifyDataSetChanged()

                var totalPrice = 0
                for (i in 0.._orderCustomerStoreDetails.size - 1) totalPrice += _orderCustomerStoreDetails[i].nettPrice

                val formater = DecimalFormat()
                findViewById<TextView>(R.id.totalPriceTV).text = "HARGA TOTAL : IDR ${formater.format(totalPrice)}"
            }
        })
        findViewById<RecyclerView>(R.id.orderRV).adapter = _adapter
        findViewById<RecyclerView>(R.id.orderRV).layoutManager = _manager

        // A failed catalog fetch shows the message and hides the loading overlay; success only
        // refreshes the detail rows.
        Products.fetch(this, object : Products.OnFetchListener{
            override fun onSuccess(products: ArrayList<Product>) {
                _products.addAll(products)
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@OrderCustomerStoreActivity, message, Toast.LENGTH_LONG).show()
                findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
            }
        })

        _imagesAdapter = OrderImageAdapter(_orderCustomerStoreImages, object : OrderImageAdapter.OnAddImageClickListener{
            override fun onAddImage() {
                // The target file Uri is created before launching the camera and passed as a
                // string extra, so the picture lands at a path this activity already knows.
                _imageFileUri = User.getPictureCameraFileUri(this@OrderCustomerStoreActivity, false)

                val intent = Intent(this@OrderCustomerStoreActivity, CameraActivity::class.java)
                intent.putExtra("imageUri", _imageFileUri.toString())
                startActivityForResult(intent, PICK_PICTURE_REQUEST)
            }
        })
        findViewById<RecyclerView>(R.id.imagesRV).adapter = _imagesAdapter
        findViewById<RecyclerView>(R.id.imagesRV).layoutManager = _imagesManager

        val formater = DecimalFormat()
        // A new order starts at a zero total; an existing one shows the loading overlay until its
        // fetch succeeds or fails.
        if (_orderCustomerStoreId == 0) findViewById<TextView>(R.id.totalPriceTV).text = "HARGA TOTAL : IDR 0"
        else {
            // fetch the spesific data
            findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.VISIBLE
            OrderCustomerStore.fetch(_orderCustomerStoreId, this, object : Order.OnFetchListener{
                override fun onSuccess(orderCustomerStore: Order) {
                    // The fetched rows and images are appended to the shared lists instead of
                    // replacing them, which keeps the adapters' references valid.
                    _orderCustomerStoreDetails.addAll(orderCustomerStore.details)
                    _orderCustomerStoreImages.addAll(orderCustomerStore.images)

                    _adapter!!.notifyDataSetChanged()
                    _imagesAdapter!!.notifyDataSetChanged()

                    var totalPrice = 0
                    for (i in 0.._orderCustomerStoreDetails.size - 1) totalPrice += _orderCustomerStoreDetails[i].nettPrice
                    findViewById<TextView>(R.id.totalPriceTV).text = "HARGA TOTAL : IDR ${formater.format(totalPrice)}"

                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                }

                override fun onError(statusCode: Int, message: String) {
                    Toast.makeText(this@OrderCustomerStoreActivity, message, Toast.LENGTH_LONG).show()
                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                }
            })
        }


        // For an existing order, add and submit are hidden with INVISIBLE and their listeners are
        // never attached.
        if (_orderCustomerStoreId != 0) {
            findViewById<Button>(R.id.addOrderButton).visibility = View.INVISIBLE
            findViewById<Button>(R.id.submitButton).visibility = View.INVISIBLE
        } else {
            findViewById<Button>(R.id.addOrderButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE

            // set listeners
            findViewById<Button>(R.id.addOrderButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val orderCustomerStoreDetail : OrderDetail = OrderDetail()
                    // The new id is the last row's id plus one, or 0 for an empty list; e.g. rows
                    // with ids 0, 1 and 4 give the next row id 5.
                    orderCustomerStoreDetail.id = if (_orderCustomerStoreDetails.size > 0) _orderCustomerStoreDetails[_orderCustomerStoreDetails.size - 1].id + 1 else 0

                    _orderCustomerStoreDetails.add(orderCustomerStoreDetail)
                    _adapter!!.notifyDataSetChanged()
                }
            })

            findViewById<Button>(R.id.submitButton).setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    val current = currentFocus
                    current?.clearFocus()

                    val data : OrderCustomerStore = OrderCustomerStore()
                    data.id = _orderCustomerStoreId
                    // The lists are assigned by reference, not copied, so the submitted object
                    // sees exactly what the adapters show.
                    data.details = _orderCustomerStoreDetails
                    data.images = _orderCustomerStoreImages

                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.VISIBLE

                    // submit the order
                    data.submit(this@OrderCustomerStoreActivity, _customerStoreId, object : Order.OnSubmitListener {
                        override fun onSuccess() {
                            // On success the caller receives RESULT_OK and the screen closes; on
                            // error the overlay is hidden so the user can submit again.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        override fun onError(statusCode: Int, message: String) {
                            Toast.makeText(this@OrderCustomerStoreActivity, message, Toast.LENGTH_LONG).show()
                            findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                        }
                    })
                }

            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen without setting a result.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageFileUri", _imageFileUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for the camera request is handled; a cancelled shot adds no
        // image.
        if (requestCode != PICK_PICTURE_REQUEST || resultCode != RESULT_OK) return

        try {
            // shrink the taken picture and write it back to its file
            val thumbImage : Bitmap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(this.contentResolver, _imageFileUri), 150, 150)
            thumbImage.compress(Bitmap.CompressFormat.JPEG, 40, FileOutputStream(_imageFileUri!!.path))

            _orderCustomerStoreImages.add(_imageFileUri.toString())
            _imagesAdapter!!.notifyDataSetChanged()
        } catch (exc : Exception) {
            Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
        }
    }
}
