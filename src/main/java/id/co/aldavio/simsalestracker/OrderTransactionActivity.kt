/*
 * Shows one sales order as a list of detail rows and a 5-column grid of photos, with a running
 * total price. A nonzero orderTransactionId from the intent loads an existing order and hides the
 * add and submit buttons. Zero starts an empty order where the user adds rows, takes photos
 * through CameraActivity and submits. The activity owns the detail and image lists and hands the
 * same instances to the two adapters, so every change to them must be followed by
 * notifyDataSetChanged. Submit builds an OrderTransaction from those lists and, on success,
 * returns RESULT_OK and finishes.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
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
import id.co.aldavio.simsalestracker.model.singleton.OrderDetail
import id.co.aldavio.simsalestracker.model.singleton.OrderTransaction
import id.co.aldavio.simsalestracker.model.singleton.Product
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_order_transaction.*

import java.io.FileOutputStream
import java.text.DecimalFormat

class OrderTransactionActivity : AppCompatActivity() {
    private var _adapter: OrderDetailAdapter? = null
    /**
     * Read from the intent (0 when absent) and used only when submitting.
     */
    internal var _assignmentId: Int = 0
    /**
     * Set just before the camera is launched and read again in onActivityResult, so both steps
     * work on the same file.
     */
    private var _imageFileUri: Uri? = null
    private var _imagesAdapter: OrderImageAdapter? = null
    /**
     * Request code that lets onActivityResult pick out the camera result from any other result.
     */
    private val PICK_PICTURE_REQUEST = 4061

    /**
     * Zero means a new order; any other value triggers a fetch and hides the editing buttons.
     */
    internal var _orderTransactionId: Int = 0
    private val _manager = LinearLayoutManager(this)
    /**
     * The adapter holds this same list, so edits made here show up in the rows only after a notify
     * call.
     */
    internal val _orderTransactionDetails = ArrayList<OrderDetail>()
    /**
     * Filled later by Products.fetch, so rows can be drawn before any products are available.
     */
    private val _products = ArrayList<Product>()
    private val _imagesManager = GridLayoutManager(this, 5)
    internal val _orderTransactionImages = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_transaction)
        // A screen recreated while the camera was open still knows where the photo goes.
        _imageFileUri = savedInstanceState?.getParcelable("imageFileUri")

        toolbar.title = "SALES ORDER"

        // The getColor overload that takes a theme exists only from API 23, so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _assignmentId = intent.getIntExtra("assignmentId", 0)
        _orderTransactionId = intent.getIntExtra("orderTransactionId", 0)

        _adapter = OrderDetailAdapter(_orderTransactionDetails, _products, object : OrderDetailAdapter.OnValueUpdatedListener {
            override fun onUpdated(orderTransactionDetail: OrderDetail) {
                // Rows are matched by id, not by position. If no id matches, the list is left
                // unchanged, but the total is still recomputed.
                for (i in _orderTransactionDetails.indices) {
                    if (_orderTransactionDetails[i].id == orderTransactionDetail.id) {
                        _orderTransactionDetails[i] = orderTransactionDetail
                        break
                    }
                }

                // Total is the sum of nettPrice over all rows. For example, rows of 10000 and 2500
                // give 12500, which DecimalFormat prints with the default locale's grouping.
                var totalPrice = 0
                for (i in _orderTransactionDetails.indices) {
                    totalPrice += _orderTransactionDetails[i].nettPrice
                }

                val formater = DecimalFormat()
                totalPriceTV.text = "HARGA TOTAL : IDR " + formater.format(totalPrice)
            }
        }, object : OrderDetailAdapter.OnDeleteItemListener {
            override fun onDeleted(position: Int) {
                // Position comes from the adapter. The remaining rows keep their ids, so the next
                // added row continues from the last row's id.
                _orderTransactionDetails.removeAt(position)
                _adapter!!.notifyDataSetChanged()

                var totalPrice = 0
                for (i in _orderTransactionDetails.indices) {
                    totalPrice += _orderTransactionDetails[i].nettPrice
                }

                val formater = DecimalFormat()
                totalPriceTV.text = "HARGA TOTAL : IDR " + formater.format(totalPrice)
            }
        })
        orderRV.adapter = _adapter
        orderRV.layoutManager = _manager
        // Products load in the background, and onSuccess only appends to the shared list. onError
        // hides the loading overlay even though this fetch never shows it.
        Products.fetch(this@OrderTransactionActivity, object : Products.OnFetchListener {
            override fun onSuccess(products: ArrayList<Product>) {
                _products.addAll(products)
                _adapter!!.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@OrderTransactionActivity, message, Toast.LENGTH_LONG).show()
                loadingRL.visibility = View.GONE
            }
        })

        _imagesAdapter = OrderImageAdapter(_orderTransactionImages, object : OrderImageAdapter.OnAddImageClickListener {
            override fun onAddImage() {
                // The URI is kept in a field because the camera result arrives later in
                // onActivityResult, which has no other way to find the file.
                _imageFileUri = User.getPictureCameraFileUri(this@OrderTransactionActivity, false)

                val intent = Intent(this@OrderTransactionActivity, CameraActivity::class.java)
                intent.putExtra("imageUri", _imageFileUri.toString())

                startActivityForResult(intent, PICK_PICTURE_REQUEST)
            }
        })
        imagesRV.adapter = _imagesAdapter
        imagesRV.layoutManager = _imagesManager

        val formater = DecimalFormat()

        // A new order has no rows, so the total is written directly without a fetch.
        if (_orderTransactionId == 0) {
            totalPriceTV.text = "HARGA TOTAL : IDR 0"
        } else {
            loadingRL.visibility = View.VISIBLE

            // The fetched details and images are appended to the shared lists, and the total is
            // recomputed the same way as in the row listeners.
            OrderTransaction.fetch(_orderTransactionId, this@OrderTransactionActivity, object : Order.OnFetchListener {
                override fun onSuccess(orderTransaction: Order) {
                    _orderTransactionDetails.addAll<OrderDetail>(orderTransaction.details)
                    _orderTransactionImages.addAll(orderTransaction.images)

                    _adapter!!.notifyDataSetChanged()
                    _imagesAdapter!!.notifyDataSetChanged()

                    var totalPrice = 0
                    for (i in _orderTransactionDetails.indices) {
                        totalPrice += _orderTransactionDetails[i].nettPrice
                    }

                    totalPriceTV.text = "HARGA TOTAL : IDR " + formater.format(totalPrice)
                    loadingRL.visibility = View.GONE
                }

                override fun onError(statusCode: Int, message: String) {
                    Toast.makeText(this@OrderTransactionActivity, message, Toast.LENGTH_LONG).show()
                    loadingRL.visibility = View.GONE
                }
            })
        }

        if (_orderTransactionId != 0) {
            addOrderButton.visibility = View.INVISIBLE
            submitButton.visibility = View.INVISIBLE
        } else {
            addOrderButton.visibility = View.VISIBLE
            submitButton.visibility = View.VISIBLE

            addOrderButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val orderDetail = OrderDetail()
                    // The new id is the last row's id plus one, or 0 when the list is empty. For
                    // example, ids 0, 1, 4 give 5. Ids stay unique only while the last row holds
                    // the highest id.
                    orderDetail.id = if (_orderTransactionDetails.size > 0) _orderTransactionDetails.get(_orderTransactionDetails.size - 1).id + 1 else 0

                    _orderTransactionDetails.add(orderDetail)
                    _adapter!!.notifyDataSetChanged()
                }
            })

            submitButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Focus is cleared before the confirmation dialog, so any field still being
                    // edited loses focus first.
                    val current = currentFocus
                    current?.clearFocus()

                    val dialogClickListener = object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    dialog.dismiss()

                                    // The order is built from the activity's current lists at the
                                    // moment the user confirms.
                                    val newOrderTransaction = OrderTransaction()
                                    newOrderTransaction.id = _orderTransactionId
                                    newOrderTransaction.details = _orderTransactionDetails
                                    newOrderTransaction.images = _orderTransactionImages

                                    // The overlay stays visible until the submit fails. On success
                                    // the activity finishes instead.
                                    loadingRL.visibility = View.VISIBLE

                                    newOrderTransaction.submit(this@OrderTransactionActivity, _assignmentId, object : Order.OnSubmitListener {

                                        override fun onSuccess() {
                                            // The caller receives RESULT_OK only on a successful
                                            // submit.
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }

                                        override fun onError(statusCode: Int, message: String) {
                                            Toast.makeText(this@OrderTransactionActivity, message, Toast.LENGTH_LONG).show()
                                            loadingRL.visibility = View.GONE
                                        }
                                    })
                                }

                                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                            }
                        }
                    }

                    AlertDialog.Builder(this@OrderTransactionActivity)
                            .setMessage("Anda yakin?")
                            .setPositiveButton("Ya", dialogClickListener)
                            .setNegativeButton("Tidak", dialogClickListener).show()
                }
            })
        }
    }

    /**
     * The up button finishes without calling setResult, so the caller sees Android's default
     * RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageFileUri", _imageFileUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for this request code is handled. A cancelled camera leaves the
        // image list unchanged.
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // The full picture is read back from the stored URI. extractThumbnail then scales
                // and center-crops it to 150 by 150 pixels.
                val bitmapPicture = MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri)
                val ThumbImage = ThumbnailUtils.extractThumbnail(bitmapPicture, 150, 150)

                // Overwrite the captured picture with a compressed thumbnail
                FileOutputStream(_imageFileUri!!.path).use { stream ->
                    ThumbImage.compress(Bitmap.CompressFormat.JPEG, 40, stream)
                }

                // The URI string is added only after the file has been overwritten, so the grid
                // and the submit both see the compressed file.
                _orderTransactionImages.add(_imageFileUri.toString())
                _imagesAdapter!!.notifyDataSetChanged()
            } catch (e: Exception) {
                // Any exception while reading, scaling or writing shows this message, and no image
                // is added.
                Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
            }
        }
    }
}
