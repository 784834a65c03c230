/*
 * Shows one documentation record fetched by id from the launching intent, and lets its owner
 * attach more pictures. onCreate fetches the record, fills the title, description and image grid,
 * and wires the add button only when the record's user id matches the signed-in user. Tapping that
 * button may first ask for storage permission; a grant reaches chooseImage through
 * onRequestPermissionsResult. chooseImage launches CameraActivity with a target file URI.
 * onActivityResult reduces the picture to a JPEG thumbnail, uploads it and appends the result to
 * the shared _images list that backs the adapter.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.DocumentationImageAdapter
import id.co.aldavio.simsalestracker.model.singleton.Documentation
import id.co.aldavio.simsalestracker.model.singleton.DocumentationImage
import id.co.aldavio.simsalestracker.model.singleton.User

import java.io.FileOutputStream
import java.io.IOException

class DocumentationActivity : AppCompatActivity() {

    /**
     * Read from the "documentationId" extra in onCreate and reused by the upload, so both requests
     * refer to the same record; it stays 0 when the extra is absent.
     */
    private var _documentationId = 0
    /**
     * Stays null until the fetch succeeds; the upload callback builds it itself if the fetch never
     * set it.
     */
    var _imagesAdapter: DocumentationImageAdapter? = null
    /**
     * Set by chooseImage before CameraActivity starts, and possibly replaced in onActivityResult,
     * so it carries state across the round trip to the other activity.
     */
    private var _imagesFileUri: Uri? = null

    /**
     * Built in a field initializer, so three columns are fixed for every adapter this screen
     * attaches.
     */
    val _imagesManager = GridLayoutManager(this, 3)
    /**
     * The same list instance is handed to each adapter, so adding to it and then calling
     * notifyDataSetChanged is enough to refresh the grid.
     */
    val _images = ArrayList<DocumentationImage>()

    /**
     * Must equal the code checked in onRequestPermissionsResult, or a grant will not start
     * chooseImage.
     */
    val ASK_STORAGE_PERMISSION_REQUEST = 301
    private val PICK_PICTURE_REQUEST = 302

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documentation)

        findViewById<Toolbar>(R.id.toolbar).title = "Dokumentasi"
        // The getColor overload that takes a theme exists only from API 23, so older devices use
        // the deprecated form.
        if (Build.VERSION.SDK_INT >= 23) {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            @Suppress("DEPRECATION")
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _documentationId = intent.getIntExtra("documentationId", 0)

        // The loading layout covers the content until the fetch callback switches the two views
        // back.
        findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.documentationSV).visibility = View.GONE

        Documentation.fetch(this, _documentationId, object : Documentation.OnFetchListener {
            override fun onSuccess(documentation: Documentation) {
                findViewById<TextView>(R.id.titleTV).text = documentation.title
                findViewById<TextView>(R.id.descriptionTV).text = documentation.description
                // addAll rather than assignment keeps the list instance that the adapter and later
                // uploads share.
                _images.addAll(documentation.images)
                _imagesAdapter = DocumentationImageAdapter(_images)
                findViewById<RecyclerView>(R.id.imagesRV).adapter = _imagesAdapter
                findViewById<RecyclerView>(R.id.imagesRV).layoutManager = _imagesManager
                if (documentation.images.size == 0) {
                    findViewById<TextView>(R.id.noImagesTV).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.imagesRV).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.noImagesTV).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.imagesRV).visibility = View.VISIBLE
                }

                // Only the record's owner can add images; for anyone else the button stays hidden
                // and gets no listener.
                if (documentation.userId == User.getId(this@DocumentationActivity)) {
                    // A record holds at most six images: with five the button shows, and with six
                    // it is hidden.
                    if (documentation.images.size < 6) {
                        findViewById<Button>(R.id.addImagesButton).visibility = View.VISIBLE
                    } else {
                        findViewById<Button>(R.id.addImagesButton).visibility = View.GONE
                    }

                    findViewById<Button>(R.id.addImagesButton).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Runtime permission checks apply from API 23; below that, the grant
                            // given at install time is assumed and the picker opens directly.
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (ContextCompat.checkSelfPermission(
                                                this@DocumentationActivity,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(
                                            this@DocumentationActivity,
                                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                            ASK_STORAGE_PERMISSION_REQUEST)
                                } else {
                                    chooseImage()
                                }
                            } else {
                                chooseImage()
                            }
                        }
                    })
                } else {
                    findViewById<Button>(R.id.addImagesButton).visibility = View.GONE
                }

                findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                findViewById<ScrollView>(R.id.documentationSV).visibility = View.VISIBLE
            }

            override fun onError(statusCode: Int, message: String) {
                // A 401 signs the user out and returns early, leaving the loading view as it is.
                if (statusCode == 401) {
                    User.logout(this@DocumentationActivity)
                    return
                }
                Toast.makeText(this@DocumentationActivity, message, Toast.LENGTH_LONG).show()
                findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            ASK_STORAGE_PERMISSION_REQUEST -> {
                // An empty grantResults means the request was cancelled, so nothing is opened; a
                // denial is equally silent.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseImage()
                }
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled capture or any other request code leaves the screen untouched.
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.documentationSV).visibility = View.GONE

            // When the result carries an intent, its URI becomes the source to read and the
            // thumbnail is written to a new camera file URI; with no intent, the URI set by
            // chooseImage is both read and overwritten.
            var isCamera = true
            if (data != null) {
                _imagesFileUri = data.data
                isCamera = false
            }

            // Declared outside the try so the finally block can close whatever was opened, even
            // after a failed compress.
            var stream: FileOutputStream? = null
            try {
                // Shrink the picture to a 400x400 thumbnail and save it as a compressed JPEG
                if (_imagesFileUri != null) {
                    val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, _imagesFileUri)
                    val ThumbImage = ThumbnailUtils.extractThumbnail(bitmap, 400, 400)

                    if (!isCamera) {
                        _imagesFileUri = User.getPictureCameraFileUri(this, false)
                    }
                    // FileOutputStream takes a filesystem path, so this relies on the URI being
                    // backed by a file.
                    stream = FileOutputStream(_imagesFileUri!!.path)
                    ThumbImage.compress(Bitmap.CompressFormat.JPEG, 40, stream)
                }
            } catch (error: Exception) {
                Toast.makeText(this, "Tidak dapat menyimpan gambar", Toast.LENGTH_SHORT).show()
                Log.e("Camera Error", error.localizedMessage)
            } finally {
                // A failure while closing is reported separately so it does not hide the earlier
                // error.
                try {
                    stream?.close()
                } catch (error: IOException) {
                    Toast.makeText(this, "Camera Error", Toast.LENGTH_SHORT).show()
                    Log.e("Camera Error", error.localizedMessage)
                }
            }

            // The upload runs even when saving the thumbnail failed, sending whatever file the URI
            // points to.
            DocumentationImage.uploadImage(this, _documentationId, _imagesFileUri!!
                    , object : DocumentationImage.OnUploadImageListener {
                override fun onSuccess(documentationImage: DocumentationImage) {
                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                    findViewById<ScrollView>(R.id.documentationSV).visibility = View.VISIBLE

                    _images.add(documentationImage)

                    // Covers an upload that completes before any adapter exists; otherwise the
                    // shared list only needs a refresh.
                    if (_imagesAdapter == null) {
                        _imagesAdapter = DocumentationImageAdapter(_images)
                        findViewById<RecyclerView>(R.id.imagesRV).adapter = _imagesAdapter
                        findViewById<RecyclerView>(R.id.imagesRV).layoutManager = _imagesManager
                    } else {
                        _imagesAdapter!!.notifyDataSetChanged()
                    }

                    // The same six-image cap is checked again on the grown list: if the fifth
                    // image was just added, the count is 5 and the button stays; after the sixth
                    // it is hidden.
                    if (_images.size < 6) {
                        findViewById<Button>(R.id.addImagesButton).visibility = View.VISIBLE
                    } else {
                        findViewById<Button>(R.id.addImagesButton).visibility = View.GONE
                    }

                    // After a successful upload at least one image exists, so the empty-state text
                    // is always hidden here.
                    findViewById<TextView>(R.id.noImagesTV).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.imagesRV).visibility = View.VISIBLE
                }

                override fun onError(statusCode: Int, message: String) {
                    Toast.makeText(this@DocumentationActivity, message, Toast.LENGTH_LONG).show()
                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                    findViewById<ScrollView>(R.id.documentationSV).visibility = View.VISIBLE
                }
            })
        }
    }

    fun chooseImage() {
        // A fresh target URI is fetched on every launch and passed to CameraActivity as a string
        // extra, so both activities use the same file.
        _imagesFileUri = User.getPictureCameraFileUri(this, false)

        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("imageUri", _imagesFileUri.toString())
        startActivityForResult(intent, PICK_PICTURE_REQUEST)
    }
}
