/*
 * Shows one customer order as a list of line items with a running total and a grid of photos,
 * starting empty for a new order or filled by a fetch when an order id arrives in the intent.
 * onCreate builds two adapters over lists owned by this activity, and every in-place change to
 * those lists is followed by a notify call so the views match. Products are fetched at the same
 * time to feed the line-item adapter. Edits and deletes recompute the total from nettPrice, the
 * camera flow stores a thumbnail and appends its uri, and submit sends both lists and closes with
 * RESULT_OK. An existing order is read-only because the add and submit buttons are hidden.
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
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.OrderDetailAdapter
import id.co.aldavio.simsalestracker.adapter.OrderImageAdapter
import id.co.aldavio.simsalestracker.model.collection.Products
import id.co.aldavio.simsalestracker.model.singleton.Order
import id.co.aldavio.simsalestracker.model.singleton.OrderCustomer
import id.co.aldavio.simsalestracker.model.singleton.OrderDetail
import id.co.aldavio.simsalestracker.model.singleton.Product
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_order_customer.*

import java.io.FileOutputStream
import java.text.DecimalFormat

class OrderCustomerActivity : AppCompatActivity() {

    private val _manager = LinearLayoutManager(this)
    /**
     * Photos are laid out in a grid five spans wide.
     */
    private val _imagesManager = GridLayoutManager(this, 5)

    /**
     * The adapters below are built over these same list objects, so they are changed in place and
     * never reassigned.
     */
    private val _orderCustomerDetails = ArrayList<OrderDetail>()
    private val _orderCustomerImages = ArrayList<String>()
    private val _products = ArrayList<Product>()

    private var _adapter : OrderDetailAdapter? = null
    private var _imagesAdapter : OrderImageAdapter? = null

    /**
     * Both ids stay 0 when the intent lacks the extra, and an order id of 0 selects the new-order
     * path.
     */
    private var _customerId = 0
    private var _orderCustomerId = 0

    private val PICK_PICTURE_REQUEST = 7061

    /**
     * Set just before the camera starts and read back in onActivityResult to locate the captured
     * file.
     */
    private var _imageFileUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_customer)
        // A screen recreated while the camera was open still knows where the photo goes.
        _imageFileUri = savedInstanceState?.getParcelable("imageFileUri")

        toolbar.title = "CUSTOMER ORDER"
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            @Suppress("DEPRECATION")
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _customerId = intent.getIntExtra("customerId", 0)
        _orderCustomerId = intent.getIntExtra("orderCustomerId", 0)

        _adapter = OrderDetailAdapter(_orderCustomerDetails, _products, object : OrderDetailAdapter.OnValueUpdatedListener {
            override fun onUpdated(orderCustomerDetail: OrderDetail) {
                // Replaces the line with the same id; if none matches, the list is unchanged but
                // the total is still recomputed.
                for(i in 0 until _orderCustomerDetails.size) {
                    if(_orderCustomerDetails[i].id == orderCustomerDetail.id) {
                        _orderCustomerDetails[i] = orderCustomerDetail
                        break
                    }
                }

                // The total is the sum of nettPrice over all lines, e.g. 12000 and 3500 give
                // 15500, shown with DecimalFormat's default-locale grouping.
                var totalPrice = 0
                for(i in 0 until _orderCustomerDetails.size) {
                    val orderDetail = _orderCustomerDetails[i]
                    totalPrice += orderDetail.nettPrice
                }

                val formater = DecimalFormat()
                totalPriceTV.text = "HARGA TOTAL : IDR " + formater.format(totalPrice)
            }
        }, object : OrderDetailAdapter.OnDeleteItemListener {
            override fun onDeleted(position: Int) {
                // position indexes _orderCustomerDetails directly, so it must equal the adapter
                // position of the deleted row.
                _orderCustomerDetails.removeAt(position)
                _adapter!!.notifyDataSetChanged()
                var totalPrice = 0
                for(i in 0 until _orderCustomerDetails.size) {
                    val orderDetail = _orderCustomerDetails[i]
                    totalPrice += orderDetail.nettPrice
                }

                val formater = DecimalFormat()
                totalPriceTV.text = "HARGA TOTAL : IDR " + formater.format(totalPrice)
            }
        })
        orderRV.adapter = _adapter
        orderRV.layoutManager = _manager

        val context = this
        // Products arrive asynchronously and are appended before the adapter is notified, so rows
        // drawn earlier have an empty product list.
        Products.fetch(this, object : Products.OnFetchListener {
            override fun onSuccess(products: ArrayList<Product>) {
                _products.addAll(products)
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@OrderCustomerActivity, message, Toast.LENGTH_LONG).show()

                loadingRL.visibility = View.GONE
            }

        })

        // The add-image tile reserves a file uri, passes it to CameraActivity as a string and
        // keeps it for the result handler.
        _imagesAdapter = OrderImageAdapter(_orderCustomerImages, object : OrderImageAdapter.OnAddImageClickListener {
            override fun onAddImage() {
                _imageFileUri = User.getPictureCameraFileUri(this@OrderCustomerActivity, false)
                val intent = Intent(context, CameraActivity::class.java)
                intent.putExtra("imageUri", _imageFileUri.toString())
                startActivityForResult(intent, PICK_PICTURE_REQUEST)
            }
        })
        imagesRV.adapter = _imagesAdapter
        imagesRV.layoutManager = _imagesManager

        val formater = DecimalFormat()
        // A new order starts at zero; otherwise the loading overlay stays up until the fetch
        // succeeds or fails.
        if(_orderCustomerId == 0) {
            totalPriceTV.text = "HARGA TOTAL : IDR 0"
        } else {
            loadingRL.visibility = View.VISIBLE

            OrderCustomer.fetch(_orderCustomerId, context, object : Order.OnFetchListener {
                override fun onSuccess(orderCustomer: Order) {
                    // Fetched lines and images are appended to the shared lists rather than
                    // replacing them.
                    _orderCustomerDetails.addAll(orderCustomer.details)
                    _orderCustomerImages.addAll(orderCustomer.images)
                    _adapter!!.notifyDataSetChanged()
                    _imagesAdapter!!.notifyDataSetChanged()

                    var totalPrice = 0
                    for(i in 0 until _orderCustomerDetails.size) {
                        val orderDetail = _orderCustomerDetails[i]
                        totalPrice += orderDetail.nettPrice
                    }

                    totalPriceTV.text = "HARGA TOTAL : IDR " + formater.format(totalPrice)

                    loadingRL.visibility = View.GONE
                }

                override fun onError(statusCode: Int, message: String) {
                    Toast.makeText(this@OrderCustomerActivity, message, Toast.LENGTH_LONG).show()

                    loadingRL.visibility = View.GONE
                }

            })
        }

        // For an existing order the buttons are hidden and no click listeners are attached, so it
        // cannot be edited or resubmitted here.
        if(_orderCustomerId != 0) {
            addOrderButton.visibility = View.INVISIBLE
            submitButton.visibility = View.INVISIBLE
        } else {
            addOrderButton.visibility = View.VISIBLE
            submitButton.visibility = View.VISIBLE
            addOrderButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val orderDetail = OrderDetail()
                    // The next id is the last line's id plus one, or 0 for an empty list; e.g. ids
                    // 0, 1, 2 give 3, and deleting 2 first gives 2 again.
                    orderDetail.id = if(_orderCustomerDetails.size > 0) _orderCustomerDetails[_orderCustomerDetails.size - 1].id + 1 else 0
                    _orderCustomerDetails.add(orderDetail)
                    _adapter!!.notifyDataSetChanged()
                }

            })

            submitButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val current = currentFocus
                    current?.clearFocus()

                    // The id here is always 0, because this listener exists only in the new-order
                    // branch.
                    val order = OrderCustomer()
                    order.id = _orderCustomerId
                    order.details = _orderCustomerDetails
                    order.images = _orderCustomerImages

                    loadingRL.visibility = View.VISIBLE

                    // On success RESULT_OK goes back to the caller and the screen closes; on error
                    // the overlay is hidden so the user can retry.
                    order.submit(this@OrderCustomerActivity, _customerId, object : Order.OnSubmitListener {
                        override fun onSuccess() {
                            setResult(Activity.RESULT_OK);
                            finish()
                        }

                        override fun onError(statusCode: Int, message: String) {
                            Toast.makeText(this@OrderCustomerActivity, message, Toast.LENGTH_LONG).show()

                            loadingRL.visibility = View.GONE
                        }

                    })
                }

            })
        }
    }

    /**
     * The toolbar up arrow closes the screen without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageFileUri", _imageFileUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled captures and other request codes are ignored, so the images list changes only
        // after a successful capture.
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == RESULT_OK) {
            val bitmap : Bitmap
            try {
                //get photo
                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri);
                // The full photo is read from the reserved uri, cut down to a 150 by 150
                // thumbnail, and written back over the same path as JPEG at quality 40.
                val thumbImage = ThumbnailUtils.extractThumbnail(bitmap, 150, 150)
                //save photo on designated file
                FileOutputStream(_imageFileUri!!.path).use { out ->
                    thumbImage.compress(Bitmap.CompressFormat.JPEG, 40, out)
                }

                //take the new image file link for uploading
                _orderCustomerImages.add(_imageFileUri.toString())
                _imagesAdapter!!.notifyDataSetChanged()
            } catch (ex: Exception) {
                // Any failure while reading, scaling or writing leaves the images list unchanged
                // and only shows a toast.
                Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
            }
        }
    }
}
