/*
 * Records a competitor product comparison for an assignment: a chosen product, a price,
 * transaction photos and detail rows that carry their own photos and inventory entries. onCreate
 * wires the spinner, both photo flows and the detail list, then loads products and inventory
 * locations. When an existing transaction id is passed in, onCreate fetches and shows that
 * transaction read-only. Photos come from CameraActivity, and onActivityResult tells the two flows
 * apart by request code, reading the URI and detail id stored just before launch. Submit copies
 * the price, details and images into _competitorTransaction and finishes with RESULT_OK on
 * success.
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
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.CompetitorTransactionDetailAdapter
import id.co.aldavio.simsalestracker.adapter.CompetitorTransactionDetailImageAdapter
import id.co.aldavio.simsalestracker.adapter.CompetitorTransactionImageAdapter
import id.co.aldavio.simsalestracker.adapter.ProductAdapter
import id.co.aldavio.simsalestracker.model.collection.InventoryLocations
import id.co.aldavio.simsalestracker.model.collection.Products
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransaction
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransactionDetail
import id.co.aldavio.simsalestracker.model.singleton.CompetitorTransactionDetailInventory
import id.co.aldavio.simsalestracker.model.singleton.InventoryLocation
import id.co.aldavio.simsalestracker.model.singleton.Product
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_competitor_transaction.*
import java.io.FileOutputStream

/**
 * The lists below are shared by reference with their adapters, so callers change them in place and
 * then call notifyDataSetChanged rather than replacing them.
 */
class CompetitorTransactionActivity : AppCompatActivity() {
    var _adapter: CompetitorTransactionDetailAdapter? = null
    var _assignmentId: Int = 0
    var _imageAdapter: CompetitorTransactionImageAdapter? = null
    /**
     * Set just before either camera launch and read back in onActivityResult, so only one capture
     * can be pending at a time; a second launch would overwrite the first target.
     */
    private var _imageFileUri: Uri? = null
    /**
     * Remembers which detail row asked for a photo, because the camera result carries no detail id
     * of its own.
     */
    private var _selectedCompetitionTransactionDetailId: Int = 0
    private val _manager: LinearLayoutManager = LinearLayoutManager(this)
    /**
     * Starts empty with only its id taken from the intent, and is replaced wholesale once an
     * existing transaction is fetched.
     */
    var _competitorTransaction: CompetitorTransaction = CompetitorTransaction()

    val _details: ArrayList<CompetitorTransactionDetail> = ArrayList()
    val _images: ArrayList<String> = ArrayList()
    val _inventoryLocations: ArrayList<InventoryLocation> = ArrayList()
    var _products: ArrayList<Product> = ArrayList()

    /**
     * The two request codes only need to differ from each other so onActivityResult can route the
     * photo to the transaction or to a detail row.
     */
    private val PICK_PICTURE_REQUEST: Int = 2031
    private val PICK_PICTURE_DETAIL_REQUEST: Int = 2032

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_competitor_transaction)
        // A screen recreated while the camera was open still knows where the photo goes.
        _imageFileUri = savedInstanceState?.getParcelable("imageFileUri")
        _selectedCompetitionTransactionDetailId = savedInstanceState?.getInt("selectedCompetitionTransactionDetailId") ?: 0

        toolbar.title = "PERBANDINGAN PRODUK"

        // The getColor overload that takes a Theme exists only from API 23, so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }

        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both extras default to 0 when absent, and a transaction id of 0 is what the rest of
        // onCreate treats as a new, editable transaction.
        _assignmentId = intent.getIntExtra("assignmentId", 0)
        _competitorTransaction.id = intent.getIntExtra("competitorTransactionId", 0)

        val productAdapter = ProductAdapter(this, android.R.layout.simple_dropdown_item_1line, _products)
        productSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The position indexes _products directly, which holds because the adapter was built
            // over that same list.
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                _competitorTransaction.product = _products[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        productSpinner.adapter = productAdapter

        // Products load in parallel with the inventory and transaction fetches, so the success
        // path leaves the loading overlay to those calls.
        Products.fetch(this, object : Products.OnFetchListener{
            override fun onSuccess(products: ArrayList<Product>) {
                for (i in 0 until products.size) {
                    _products.add(products[i])
                }

                productAdapter.notifyDataSetChanged()
                // An existing transaction that came first keeps its product.
                productSpinner.setSelection(maxOf(0, _products.indexOfFirst { it.id == _competitorTransaction.product.id }))
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@CompetitorTransactionActivity, message, Toast.LENGTH_LONG).show()
                loadingRL.visibility = View.GONE
            }

        })

        _imageAdapter = CompetitorTransactionImageAdapter(_images, object: CompetitorTransactionImageAdapter.OnAddImageClickListener {
            override fun onAddImage() {
                // The file URI comes from User and is passed to CameraActivity as a string extra;
                // the same URI is later read, shrunk and overwritten in place.
                _imageFileUri = User.getPictureCameraFileUri(this@CompetitorTransactionActivity, false)

                val intent = Intent(this@CompetitorTransactionActivity, CameraActivity::class.java)
                intent.putExtra("imageUri", _imageFileUri.toString())
                startActivityForResult(intent, PICK_PICTURE_REQUEST)
            }

        })
        imagesRV.adapter = _imageAdapter
        // Transaction photos are laid out five per row.
        imagesRV.layoutManager = GridLayoutManager(this, 5)

        _adapter = CompetitorTransactionDetailAdapter(_details, _inventoryLocations, object : CompetitorTransactionDetailImageAdapter.OnAddImageClickListener {
            override fun onAddImage(competitorTransactionDetailId: Int) {
                _selectedCompetitionTransactionDetailId = competitorTransactionDetailId

                _imageFileUri = User.getPictureCameraFileUri(this@CompetitorTransactionActivity, false)

                val intent = Intent(this@CompetitorTransactionActivity, CameraActivity::class.java)
                intent.putExtra("imageUri", _imageFileUri.toString())
                startActivityForResult(intent, PICK_PICTURE_DETAIL_REQUEST)
            }
        }, object : CompetitorTransactionDetailAdapter.OnValueUpdatedListener {
            // Swaps in the edited detail by matching id; if no row has that id, the list stays
            // unchanged.
            override fun onUpdated(competitorTransactionDetail: CompetitorTransactionDetail) {

                for (i in 0 until _details.size) {
                    if (_details[i].id == competitorTransactionDetail.id) {
                        _details[i] = competitorTransactionDetail

                        break
                    }
                }

            }
        }, object : CompetitorTransactionDetailAdapter.OnDeleteClickListener {
            override fun onDeleted(competitorTransactionDetail: CompetitorTransactionDetail) {
                loadingRL.visibility = View.VISIBLE

                // The index i is captured by the callbacks below, so the row removed is the one at
                // that position when the server replies.
                for (i in 0 until _details.size) {
                    if (_details[i].id == competitorTransactionDetail.id) {
                        CompetitorTransactionDetail.delete(_details[i].id, this@CompetitorTransactionActivity, object : CompetitorTransactionDetail.OnDeleteListener {
                            override fun onSuccess() {
                                _details.removeAt(i)

                                _adapter!!.notifyDataSetChanged()

                                loadingRL.visibility = View.GONE
                            }

                            override fun onError(statusCode: Int, message: String) {
                                // A detail that no longer exists on the server is dropped locally as well
                                if (statusCode == 404) {
                                    _details.removeAt(i)

                                    _adapter!!.notifyDataSetChanged()
                                } else {
                                    Toast.makeText(this@CompetitorTransactionActivity, message, Toast.LENGTH_LONG).show()
                                }

                                loadingRL.visibility = View.GONE
                            }

                        })

                        break
                    }
                }
            }
        })
        competitorRV.adapter = _adapter
        competitorRV.layoutManager = _manager

        // The overlay stays up until the inventory fetch, or the transaction fetch nested inside
        // it, reports success or error.
        loadingRL.visibility = RelativeLayout.VISIBLE

        InventoryLocations.fetch(this, object : InventoryLocations.OnFetchListener{
            override fun onSuccess(inventoryLocations: ArrayList<InventoryLocation>) {
                // Locations are added only once the transaction has also arrived, so the detail
                // adapter sees locations and details together.
                if (_competitorTransaction.id != 0) {
                    CompetitorTransaction.fetch(_competitorTransaction.id, this@CompetitorTransactionActivity, object : CompetitorTransaction.OnFetchListener {
                        override fun onSuccess(competitorTransaction: CompetitorTransaction) {
                            _inventoryLocations.addAll(inventoryLocations)

                            _competitorTransaction = competitorTransaction
                            _details.addAll(_competitorTransaction.details)
                            _images.addAll(_competitorTransaction.images)

                            // Selection happens here if the product list has already been filled,
                            // else on its arrival; setSelection then fires onItemSelected, which
                            // writes the matching product back into the fetched transaction.
                            for (i in 0 until _products.size) {
                                if (_competitorTransaction.product.id == _products[i].id) {
                                    productSpinner.setSelection(i)

                                    break
                                }
                            }

                            // For example, a fetched price of 15000 shows as "15000" in the field.
                            priceET.setText(_competitorTransaction.price.toString())

                            _imageAdapter!!.notifyDataSetChanged()
                            _adapter!!.notifyDataSetChanged()

                            loadingRL.visibility = View.GONE
                        }

                        override fun onError(statusCode: Int, message: String) {
                            Toast.makeText(this@CompetitorTransactionActivity, message, Toast.LENGTH_LONG).show()

                            loadingRL.visibility = View.GONE
                        }

                    })
                } else {
                    _inventoryLocations.addAll(inventoryLocations)

                    _imageAdapter!!.notifyDataSetChanged()
                    _adapter!!.notifyDataSetChanged()

                    loadingRL.visibility = View.GONE
                }
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@CompetitorTransactionActivity, message, Toast.LENGTH_LONG).show()

                loadingRL.visibility = View.GONE
            }

        })

        // This check runs synchronously on the intent id, so an existing transaction is read-only
        // from the start: neither button is shown or given a listener.
        if (_competitorTransaction.id != 0) {
            addButton.visibility = Button.GONE
            submitButton.visibility = Button.GONE
        } else {
            addButton.visibility = Button.VISIBLE
            submitButton.visibility = Button.VISIBLE

            addButton.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    // A row needs a location for its first inventory, so none is added before
                    // InventoryLocations.fetch has returned at least one.
                    if (_inventoryLocations.isEmpty()) return

                    val detail = CompetitorTransactionDetail()
                    // New, unsaved details get decreasing non-positive ids
                    detail.id = if (_details.size > 0) _details[_details.size-1].id-1 else 0

                    val inventory = CompetitorTransactionDetailInventory()
                    inventory.locationId = _inventoryLocations[0].id

                    detail.inventories.add(inventory)

                    _details.add(detail)

                    _adapter!!.notifyDataSetChanged()
                }

            })

            submitButton.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    // Clears focus from whichever view holds it before the confirmation dialog
                    // opens.
                    val currentFocus = currentFocus
                    currentFocus?.clearFocus()

                    // One listener serves both dialog buttons and branches on which one was
                    // pressed.
                    val dialogClickListener = DialogInterface.OnClickListener { di, i ->
                        when (i) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                di.dismiss()

                                var price = 0

                                // A blank or non-numeric entry such as "12a" fails toInt, is
                                // logged, and is submitted as price 0.
                                try {
                                    price = priceET.text.toString().toInt()
                                } catch (e: Exception) {
                                    Log.e("Price conversion error", e.toString())
                                }

                                _competitorTransaction.price = price
                                // The live lists are handed over as they are, so the transaction
                                // sends exactly the rows and photos currently on screen.
                                _competitorTransaction.details = _details
                                _competitorTransaction.images = _images

                                loadingRL.visibility = RelativeLayout.VISIBLE

                                _competitorTransaction.submit(this@CompetitorTransactionActivity, _assignmentId, object : CompetitorTransaction.OnSubmitListener {
                                    override fun onSuccess() {
                                        // The caller receives RESULT_OK only on a successful
                                        // submit; on error the screen stays open with the overlay
                                        // hidden.
                                        this@CompetitorTransactionActivity.setResult(Activity.RESULT_OK)

                                        this@CompetitorTransactionActivity.finish()
                                    }

                                    override fun onError(statusCode: Int, message: String) {
                                        Toast.makeText(this@CompetitorTransactionActivity, message, Toast.LENGTH_LONG).show()

                                        loadingRL.visibility = RelativeLayout.GONE
                                    }

                                })
                            }
                            DialogInterface.BUTTON_NEGATIVE -> {
                                di.dismiss()
                            }
                        }
                    }

                    AlertDialog.Builder(this@CompetitorTransactionActivity).setMessage("Anda yakin?").setPositiveButton("Ya", dialogClickListener).setNegativeButton("Tidak", dialogClickListener).show()
                }
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageFileUri", _imageFileUri)
        outState.putInt("selectedCompetitionTransactionDetailId", _selectedCompetitionTransactionDetailId)
    }

    /**
     * Finishing through the up button sets no result, so the caller gets the default
     * RESULT_CANCELED.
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

    /**
     * A result other than RESULT_OK leaves the lists unchanged, and any failure while reading or
     * rewriting the photo shows a toast and adds nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_PICTURE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The captured image is read through the content resolver and cropped and
                    // scaled to a 100 by 100 thumbnail.
                    val bitmap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri), 100, 100)

                    // The thumbnail overwrites the captured file at the same path as a JPEG at
                    // quality 40, so only the small image is kept under that URI.
                    val stream = FileOutputStream(_imageFileUri!!.path)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream)

                    _images.add(_imageFileUri.toString())

                    _imageAdapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
                }
            }

        } else if (requestCode == PICK_PICTURE_DETAIL_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val bitmap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri), 100, 100)

                    val stream = FileOutputStream(_imageFileUri!!.path)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream)

                    // The photo goes to the detail whose id was stored at launch; if that row was
                    // deleted meanwhile, nothing is attached, though the file has already been
                    // rewritten.
                    for (i in 0 until _details.size) {
                        if (_details[i].id == _selectedCompetitionTransactionDetailId) {
                            _details[i].images.add(_imageFileUri.toString())

                            break
                        }
                    }

                    _adapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
