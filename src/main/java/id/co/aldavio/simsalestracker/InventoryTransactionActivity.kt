/*
 * Builds an inventory stock entry made of one detail per inventory location, each with unit and
 * box quantities and a list of photo URIs, tied to a product picked from a spinner. onCreate
 * starts two independent fetches: products fill the spinner, and locations fill the detail list.
 * When the intent carries a non-zero transaction id, that transaction is also fetched, its product
 * is preselected and its details are merged, and the submit button is hidden. The details map is
 * keyed by location id and shared by reference with the list adapter, which writes edits back
 * through a listener. A photo request stores the target location and file URI in fields before
 * launching CameraActivity, and onActivityResult reads both back when the result arrives.
 */
package id.co.aldavio.simsalestracker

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
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.InventoryTransactionDetailAdapter
import id.co.aldavio.simsalestracker.adapter.InventoryTransactionDetailImageAdapter
import id.co.aldavio.simsalestracker.adapter.ProductAdapter
import id.co.aldavio.simsalestracker.model.collection.InventoryLocations
import id.co.aldavio.simsalestracker.model.collection.Products
import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation
import id.co.aldavio.simsalestracker.model.singleton.InventoryTransaction
import id.co.aldavio.simsalestracker.model.singleton.InventoryTransactionDetail
import id.co.aldavio.simsalestracker.model.singleton.Product
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_inventory_transaction.*
import java.io.FileOutputStream

class InventoryTransactionActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before either fetch starts; the location callbacks and onActivityResult
     * refresh the list through it.
     */
    lateinit var _adapter: InventoryTransactionDetailAdapter

    /**
     * Attached to inventoryRV in onCreate so the location rows stack vertically.
     */
    private val _manager = LinearLayoutManager(this)

    /**
     * Set just before CameraActivity is launched. onActivityResult reads the image from this URI
     * and writes the thumbnail back to the same path.
     */
    private var _imageFileUri: Uri? = null

    /**
     * Request code that onActivityResult compares against to recognise the camera result.
     */
    private val PICK_PICTURE_REQUEST = 2021

    /**
     * Both ids come from intent extras and default to 0. A transaction id of 0 means a new entry
     * that can be submitted; any other value loads an existing one with no submit button.
     */
    var _assignmentId = 0
    var _inventoryTransactionId = 0

    /**
     * Location id to detail. After locations load, every location has an entry, blank if needed,
     * so the lookup in onActivityResult finds one for any location in the list.
     */
    val _inventoryTransactionDetails = HashMap<Int, InventoryTransactionDetail>()
    /**
     * Filled once from the location fetch and handed to the adapter and to submit.
     */
    val _inventoryLocations = ArrayList<InventoryLocation>()

    /**
     * Backing list of ProductAdapter; it is appended to in place, so the adapter keeps seeing the
     * same list.
     */
    var _products = ArrayList<Product>()
    /**
     * Stays 0 until the spinner reports a selection or an existing transaction supplies its
     * product.
     */
    var _productId = 0
    /**
     * Location whose add-image button was tapped last; it decides which detail receives the
     * captured photo.
     */
    private var _selectedInventoryLocationId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_transaction)
        // A screen recreated while the camera was open still knows where the photo goes.
        _imageFileUri = savedInstanceState?.getParcelable("imageFileUri")
        _selectedInventoryLocationId = savedInstanceState?.getInt("selectedInventoryLocationId") ?: 0

        toolbar.setTitle("INVENTARIS STOK")

        // Set text color of title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // The two-argument getColor is used from API 23 (M) onward; older devices use the
            // one-argument form.
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        else
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))

        setSupportActionBar(toolbar)
        // Shows the up arrow, which onOptionsItemSelected turns into finish().
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _assignmentId = intent.getIntExtra("assignmentId", 0)
        _inventoryTransactionId = intent.getIntExtra("inventoryTransactionId", 0)

        val adapter = ProductAdapter(this, android.R.layout.simple_dropdown_item_1line, _products)

        productSpinner.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // position indexes _products, the same list the spinner adapter displays.
                _productId = _products[position].id
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        })

        productSpinner.setAdapter(adapter)

        // Fetched products are appended rather than replacing _products, so the adapter's
        // reference stays valid before notifyDataSetChanged redraws it.
        Products.fetch(this,
            object: Products.OnFetchListener {
                override fun onSuccess(products: ArrayList<Product>) {
                    val size = products.size
                    for (i in 0 until size)
                        _products.add(products[i])

                    adapter.notifyDataSetChanged()
                    // An existing transaction that came first keeps its product.
                    productSpinner.setSelection(maxOf(0, _products.indexOfFirst { it.id == _productId }))
                }

                override fun onError(statusCode: Int, message: String) {
                    Toast.makeText(this@InventoryTransactionActivity, message, Toast.LENGTH_LONG).show()
                    // Also hides the overlay, which the location fetch may have shown.
                    loadingRL.visibility = View.GONE
                }
            })

        // The adapter receives the details map and location list by reference, so the fills and
        // merges below show up after notifyDataSetChanged.
        _adapter = InventoryTransactionDetailAdapter(_inventoryTransactionDetails, _inventoryLocations,
            object: InventoryTransactionDetailImageAdapter.OnAddImageClickListener {
                override fun onAddImage(inventoryLocationId: Int) {
                    _selectedInventoryLocationId = inventoryLocationId
                    // The false argument is passed to User.getPictureCameraFileUri unchanged; the
                    // URI is kept in a field because onActivityResult needs it later.
                    _imageFileUri = User.getPictureCameraFileUri(this@InventoryTransactionActivity, false)

                    val intent = Intent(this@InventoryTransactionActivity, CameraActivity::class.java)
                    intent.putExtra("imageUri", _imageFileUri.toString())
                    startActivityForResult(intent, PICK_PICTURE_REQUEST)
                }
            },
            object: InventoryTransactionDetailAdapter.OnValueUpdatedListener {
                override fun onUpdated(inventoryLocationId: Int, inventoryTransactionDetail: InventoryTransactionDetail) {
                    // Replaces whatever detail the location had with the edited one.
                    _inventoryTransactionDetails.put(inventoryLocationId, inventoryTransactionDetail)
                }
            })

        inventoryRV.setAdapter(_adapter)
        inventoryRV.setLayoutManager(_manager)

        // The overlay stays visible until the location fetch, or the transaction fetch that
        // follows it, succeeds or fails.
        loadingRL.visibility = View.VISIBLE

        InventoryLocations.fetch(this, object: InventoryLocations.OnFetchListener {
            override fun onSuccess(inventoryLocations: ArrayList<InventoryLocation>) {
                // New entry. Every location without a detail gets a blank one with id 0, zero
                // quantities and an empty image list. For example, 3 locations give 3 blank
                // details.
                if (_inventoryTransactionId == 0) {
                    _inventoryLocations.addAll(inventoryLocations)

                    val size = _inventoryLocations.size
                    for (i in 0 until size)
                        if (_inventoryTransactionDetails.get(_inventoryLocations[i].id) == null) {
                            val inventoryTransactionDetail = InventoryTransactionDetail()
                            inventoryTransactionDetail.id = 0
                            inventoryTransactionDetail.unitQty = 0
                            inventoryTransactionDetail.boxQty = 0
                            inventoryTransactionDetail.images = ArrayList()

                            _inventoryTransactionDetails.put(_inventoryLocations[i].id, inventoryTransactionDetail)
                        }

                    _adapter.notifyDataSetChanged()

                    loadingRL.visibility = View.GONE
                }
                else
                    InventoryTransaction.fetch(_inventoryTransactionId, this@InventoryTransactionActivity,
                        object: InventoryTransaction.OnFetchListener {
                            override fun onSuccess(inventoryTransaction: InventoryTransaction) {
                                // Picks the spinner row whose product id matches the transaction's
                                // product; products that come later pick it on arrival.
                                _productId = inventoryTransaction.product.id

                                val size = _products.size
                                for (i in 0 until size) {
                                    if (_productId == _products[i].id) {
                                        productSpinner.setSelection(i)
                                        break
                                    }
                                }

                                _inventoryLocations.addAll(inventoryLocations)
                                // Saved details are merged first, and then only locations still
                                // missing get blanks. For example, saved details for locations 5
                                // and 7 with locations 5, 7 and 9 leave 9 as the only blank.
                                _inventoryTransactionDetails.putAll(inventoryTransaction.details)

                                val locationsSize = _inventoryLocations.size
                                for (i in 0 until locationsSize)
                                    if (_inventoryTransactionDetails.get(_inventoryLocations[i].id) == null) {
                                        val inventoryTransactionDetail = InventoryTransactionDetail()
                                        inventoryTransactionDetail.id = 0
                                        inventoryTransactionDetail.unitQty = 0
                                        inventoryTransactionDetail.boxQty = 0
                                        inventoryTransactionDetail.images = ArrayList()

                                        _inventoryTransactionDetails.put(_inventoryLocations[i].id, inventoryTransactionDetail)
                                    }

                                _adapter.notifyDataSetChanged()

                                loadingRL.visibility = View.GONE
                            }

                            override fun onError(statusCode: Int, message: String) {
                                Toast.makeText(this@InventoryTransactionActivity, message, Toast.LENGTH_LONG).show()
                                loadingRL.visibility = View.GONE
                            }
                        })
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@InventoryTransactionActivity, message, Toast.LENGTH_LONG).show()
                loadingRL.visibility = View.GONE
            }
        })

        // An existing transaction is shown without a submit button. The listener below is attached
        // only for new entries, so _inventoryTransactionId is 0 when it runs.
        if (_inventoryTransactionId != 0)
            submitButton.visibility = View.GONE
        else {
            submitButton.visibility = View.VISIBLE
            submitButton.setOnClickListener {
                // Removes focus from the focused view before the confirmation dialog is shown.
                currentFocus?.clearFocus()

                val onClickListener = object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        when (i) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                di.dismiss()

                                // details points to the same map the adapter edits, so the current
                                // quantities and images are sent.
                                val inventoryTransaction = InventoryTransaction()
                                inventoryTransaction.id = _inventoryTransactionId
                                inventoryTransaction.product = Product()
                                inventoryTransaction.product.id = _productId
                                inventoryTransaction.details = _inventoryTransactionDetails

                                loadingRL.visibility = View.VISIBLE

                                inventoryTransaction.submit(this@InventoryTransactionActivity, _assignmentId,
                                    _inventoryLocations,
                                    object: InventoryTransaction.OnSubmitListener {
                                        override fun onSuccess() {
                                            // Returns RESULT_OK to the caller and closes. On error
                                            // the overlay is hidden and the screen stays open, so
                                            // the user can confirm again.
                                            setResult(RESULT_OK)
                                            finish()
                                        }

                                        override fun onError(statusCode: Int, message: String) {
                                            Toast.makeText(this@InventoryTransactionActivity, message, Toast.LENGTH_LONG).show()
                                            loadingRL.visibility = View.GONE
                                        }
                                    })
                            }

                            DialogInterface.BUTTON_NEGATIVE -> di.dismiss()
                        }
                    }
                }

                // Confirmation dialog. Both buttons share onClickListener, which tells them apart
                // by the button constant.
                AlertDialog.Builder(this@InventoryTransactionActivity)
                    .setMessage("Anda yakin?")
                    .setPositiveButton("Ya", onClickListener)
                    .setNegativeButton("Tidak", onClickListener)
                    .show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageFileUri", _imageFileUri)
        outState.putInt("selectedInventoryLocationId", _selectedInventoryLocationId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.getItemId()) {
                // The toolbar's up arrow closes the screen without returning a result.
                android.R.id.home -> {
                    finish()
                    true
                }

                else -> super.onOptionsItemSelected(item)
            }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for the camera request code is handled; a cancel or other
        // request leaves the details unchanged.
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == RESULT_OK)
            try {
                var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri)

                // The full image is cut down to a 100 by 100 thumbnail and written over the
                // original file as JPEG at quality 40, so the stored file is small.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100)

                FileOutputStream(_imageFileUri!!.path).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out)
                }

                // Appends the URI string to the images of the location chosen in onAddImage, then
                // refreshes the list to show it; a recreated screen whose locations have not come
                // back yet starts that location's detail here.
                _inventoryTransactionDetails.getOrPut(_selectedInventoryLocationId) { InventoryTransactionDetail() }.images.add(_imageFileUri.toString())

                _adapter.notifyDataSetChanged()
            }
            catch (e: Exception) {
                // Any failure to read, scale or write the image shows this toast, and no image is
                // added.
                Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
            }
    }
}
