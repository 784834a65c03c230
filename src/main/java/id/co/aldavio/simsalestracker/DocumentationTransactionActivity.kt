/*
 * Shows a screen for creating or editing a documentation record for an assignment: the user picks
 * a category from a spinner, collects photos in a two-column grid, and submits. onCreate reads the
 * assignment and record ids from the intent, fetches the categories and, when the record id is
 * nonzero, the existing record, filling the shared lists behind the spinner and grid adapters.
 * Adding a photo launches CameraActivity with a target file URI kept in _imageFileUri, and
 * onActivityResult shrinks that file and appends its URI to _images. Submitting builds a record
 * from _categoryId and _images and finishes with RESULT_OK on success.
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
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.DocumentationCategoryAdapter
import id.co.aldavio.simsalestracker.adapter.DocumentationTransactionImageAdapter
import id.co.aldavio.simsalestracker.model.collection.DocumentationCategories
import id.co.aldavio.simsalestracker.model.singleton.DocumentationCategory
import id.co.aldavio.simsalestracker.model.singleton.DocumentationTransaction
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_documentation_transaction.*

import java.io.FileOutputStream

class DocumentationTransactionActivity : AppCompatActivity() {
    /**
     * Matched in onActivityResult to recognise the camera result; other request codes are ignored.
     */
    private val PICK_PICTURE_REQUEST = 2051
    /**
     * Set in onAddImage before the camera starts and read again in onActivityResult, so it must
     * remain the URI passed to CameraActivity for that capture.
     */
    private var _imageFileUri: Uri? = null

    /**
     * Two columns per row of the photo grid.
     */
    private val _manager = GridLayoutManager(this, 2)
    var _adapter: DocumentationTransactionImageAdapter? = null
    /**
     * Holds image URI strings; this same list instance backs the grid adapter and is handed to the
     * submitted record, so it must be changed in place and followed by notifyDataSetChanged.
     */
    val _images: ArrayList<String> = arrayListOf()
    /**
     * Backs the spinner adapter and stays empty until the category fetch succeeds.
     */
    val _documentationCategories: ArrayList<DocumentationCategory> = arrayListOf()
    /**
     * Zero means a new record; any other value makes onCreate load the existing record first.
     */
    var _documentationTransactionId: Int = 0
    /**
     * Updated only by the spinner listener, so it stays 0 until a selection fires.
     */
    var _categoryId: Int = 0
    var _assignmentId: Int = 0
    var _categoryAdapter: DocumentationCategoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documentation_transaction)

        toolbar.title = "DOKUMENTASI"
        // getColor with a theme argument exists only from API 23; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            @Suppress("DEPRECATION")
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Missing extras default to 0.
        _assignmentId = intent.getIntExtra("assignmentId", 0)
        _documentationTransactionId = intent.getIntExtra("documentationTransactionId", 0)
        _categoryAdapter = DocumentationCategoryAdapter(
                this,
                android.R.layout.simple_spinner_item,
                _documentationCategories
        )
        categorySpinner.adapter = _categoryAdapter
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes the same list that backs the spinner adapter, so it maps
                // directly to the chosen category.
                _categoryId = _documentationCategories[position].id
            }
        }

        _adapter = DocumentationTransactionImageAdapter(
                _images,
                object : DocumentationTransactionImageAdapter.OnAddImageClickListener {
                    override fun onAddImage() {
                        _imageFileUri = User.getPictureCameraFileUri(this@DocumentationTransactionActivity, false)
                        val intent = Intent(
                                this@DocumentationTransactionActivity,
                                CameraActivity::class.java
                        )
                        intent.putExtra("imageUri", _imageFileUri.toString())

                        startActivityForResult(intent, PICK_PICTURE_REQUEST)
                    }
                }
        )

        documentationRV.adapter = _adapter
        documentationRV.layoutManager = _manager

        // Every success and error path below hides this again.
        loadingRL.visibility = View.VISIBLE

        DocumentationCategories.fetch(this, object : DocumentationCategories.OnFetchListener {
            override fun onSuccess(documentationCategories: ArrayList<DocumentationCategory>) {
                // For a new record the categories are shown at once and the first is selected.
                if (_documentationTransactionId == 0) {
                    _documentationCategories.addAll(documentationCategories)
                    _categoryAdapter!!.notifyDataSetChanged()

                    categorySpinner.setSelection(0)

                    loadingRL.visibility = View.GONE
                } else {
                    // For an existing record the categories are added only after the record loads,
                    // so the spinner can be set to its category in the same step.
                    DocumentationTransaction.fetch(
                            _documentationTransactionId,
                            this@DocumentationTransactionActivity,
                            object : DocumentationTransaction.OnFetchListener {
                                override fun onSuccess(documentationTransaction: DocumentationTransaction) {
                                    _documentationCategories.addAll(documentationCategories)
                                    _categoryAdapter!!.notifyDataSetChanged()

                                    _images.addAll(documentationTransaction.images)

                                    // Stays 0 when the record's category id is not in the list;
                                    // e.g. with list ids 3, 7, 9 and a record category of 7, index
                                    // 1 is selected.
                                    var categoryIndex = 0

                                    for (i in _documentationCategories.indices) {
                                        if (_documentationCategories[i].id == documentationTransaction.category.id) {
                                            categoryIndex = i

                                            break
                                        }
                                    }

                                    categorySpinner.setSelection(categoryIndex)

                                    // Refreshes the grid after the record's images were appended.
                                    _adapter!!.notifyDataSetChanged()

                                    loadingRL.visibility = View.GONE
                                }

                                override fun onError(statusCode: Int, message: String) {
                                    Toast.makeText(
                                            this@DocumentationTransactionActivity,
                                            message,
                                            Toast.LENGTH_LONG
                                    ).show()

                                    loadingRL.visibility = View.GONE
                                }
                            }
                    )
                }
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@DocumentationTransactionActivity, message, Toast.LENGTH_LONG).show()

                loadingRL.visibility = View.GONE
            }
        })

        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A new record is submitted with id 0, an edited one with its loaded id.
                val documentationTransaction = DocumentationTransaction()
                documentationTransaction.id = _documentationTransactionId
                documentationTransaction.category = DocumentationCategory()
                documentationTransaction.category.id = _categoryId
                // Passes the live list rather than a copy.
                documentationTransaction.images = _images

                // Hidden again only on error; on success the activity finishes instead.
                loadingRL.visibility = View.VISIBLE

                documentationTransaction.submit(
                        this@DocumentationTransactionActivity,
                        _assignmentId,
                        object : DocumentationTransaction.OnSubmitListener {
                            override fun onSuccess() {
                                // Tells the calling screen that a record was submitted.
                                setResult(Activity.RESULT_OK)

                                finish()
                            }

                            override fun onError(statusCode: Int, message: String) {
                                Toast.makeText(this@DocumentationTransactionActivity, message, Toast.LENGTH_LONG).show()

                                loadingRL.visibility = View.GONE
                            }
                        }
                )
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate closes the screen without setting a result.
            android.R.id.home -> {
                finish()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled captures leave _images unchanged.
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, _imageFileUri)
                // Scales and center-crops to 150 by 150 pixels; e.g. a 3000x4000 photo becomes a
                // 150x150 square from its middle.
                val thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, 150, 150)
                // The thumbnail overwrites the captured file at the same path, so the URI added to
                // _images points to the smaller image.
                val out = FileOutputStream(_imageFileUri!!.path)

                // JPEG quality 40 out of 100.
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 40, out)

                _images.add(_imageFileUri.toString())
                _adapter!!.notifyDataSetChanged()
            } catch (error: Exception) {
                // Any failure reading, shrinking or writing the image shows this toast and skips
                // adding the URI.
                Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
            }
        }
    }
}
