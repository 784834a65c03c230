/*
 * Shows one store's screen: a two-column grid of menu entries that open the store's transaction,
 * survey and customer screens, plus a check-out action in the toolbar. On creation it reads the
 * store id from the intent, loads the store through Store.fetch, and copies the assignment id and
 * attendance status into fields that the menu clicks forward and the options menu reads. Check-out
 * chooses a route from the job configuration flags: location only, picture only, or both. Any
 * route missing a runtime permission requests it and resumes from onRequestPermissionsResult.
 * Picture routes launch CameraActivity, then onActivityResult shrinks the image and posts
 * attendance, and one shared listener handles the server reply.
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
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import id.co.aldavio.simsalestracker.adapter.StoreMenuAdapter
import id.co.aldavio.simsalestracker.helper.LocationHelper
import id.co.aldavio.simsalestracker.model.collection.StoreMenus
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.Store
import id.co.aldavio.simsalestracker.model.singleton.StoreMenu
import id.co.aldavio.simsalestracker.model.singleton.User
import java.io.FileOutputStream
import java.net.HttpURLConnection

class StoreActivity : AppCompatActivity()
{
    /**
     * Request codes are kept distinct so onActivityResult and onRequestPermissionsResult can tell
     * which request a reply belongs to.
     */
    companion object {
        private const val PICK_PICTURE_REQUEST = 1005
        private const val ASK_FINE_LOCATION_PERMISSION_REQUEST = 1003
        private const val ASK_STORAGE_PERMISSION_REQUEST = 1004
    }

    private var _adapter : StoreMenuAdapter? = null
    /**
     * The assignment id and attendance status stay 0 until Store.fetch succeeds, so a menu tap
     * made before then forwards 0 to the next screen.
     */
    private var _assignmentId : Int = 0
    private var _attendanceStatus : Int = 0
    /**
     * Set by the picture routes before CameraActivity is launched and read again in
     * onActivityResult, so it must keep its value across the round trip to the camera.
     */
    private var _imageFileUri : Uri? = null
    /**
     * Kept in fields so onActivityResult can send the coordinates with the picture after the
     * camera returns; they stay 0.0 if no location route has run.
     */
    private var _latitude = 0.0
    private var _longitude = 0.0
    private var _storeId : Int = 0

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        findViewById<Toolbar>(R.id.toolbar).title = "Toko"

        // Resources.getColor(int, Theme) exists only from API 23 on, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            @Suppress("DEPRECATION")
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(android.R.color.white))
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        
        // Falls back to 0 when the caller passed no "storeId" extra.
        _storeId = intent.getIntExtra("storeId", 0)

        // Menu ids 1 to 4 forward the assignment id and ids 5 and 6 forward the store id, and
        // every entry also forwards the attendance status. Any other id does nothing.
        _adapter = StoreMenuAdapter(StoreMenus.fetch(), object : StoreMenuAdapter.OnItemClickListener {
            override fun onClick(menuId: Int) {
                when(menuId) {
                    StoreMenu.ORDER_ID -> {
                        val intent = Intent(this@StoreActivity, OrderTransactionsActivity::class.java)
                        intent.putExtra("assignmentId", _assignmentId)
                        intent.putExtra("attendanceStatus", _attendanceStatus)
                        startActivity(intent)
                    }
                    StoreMenu.INVENTORY_ID -> {
                        val intent = Intent(this@StoreActivity, InventoryTransactionsActivity::class.java)
                        intent.putExtra("assignmentId", _assignmentId)
                        intent.putExtra("attendanceStatus", _attendanceStatus)
                        startActivity(intent)
                    }
                    StoreMenu.COMPETITOR_ID -> {
                        val intent = Intent(this@StoreActivity, CompetitorTransactionsActivity::class.java)
                        intent.putExtra("assignmentId", _assignmentId)
                        intent.putExtra("attendanceStatus", _attendanceStatus)
                        startActivity(intent)
                    }
                    StoreMenu.DOCUMENTATION_ID -> {
                        val intent = Intent(this@StoreActivity, DocumentationTransactionsActivity::class.java)
                        intent.putExtra("assignmentId", _assignmentId)
                        intent.putExtra("attendanceStatus", _attendanceStatus)
                        startActivity(intent)
                    }
                    StoreMenu.SURVEY_ID -> {
                        val intent = Intent(this@StoreActivity, SurveyStoresActivity::class.java)
                        intent.putExtra("storeId", _storeId)
                        intent.putExtra("attendanceStatus", _attendanceStatus)
                        startActivity(intent)
                    }
                    StoreMenu.CUSTOMER_ID -> {
                        val intent = Intent(this@StoreActivity, CustomerStoresActivity::class.java)
                        intent.putExtra("storeId", _storeId)
                        intent.putExtra("attendanceStatus", _attendanceStatus)
                        startActivity(intent)
                    }
                }
            }
        })

        findViewById<RecyclerView>(R.id.storeRV).apply {
            adapter = _adapter
            layoutManager = GridLayoutManager(this@StoreActivity, 2)
        }

        // Display loading
        findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.VISIBLE

        // Load from server
        Store.fetch(this, _storeId, object : Store.OnFetchListener {
            // The fields are read when a tile is tapped, not when the adapter is built, so tiles
            // tapped after this point carry the fetched values.
            override fun onSuccess(store: Store) {
                _assignmentId = store.assignment.id
                _attendanceStatus = store.assignment.attendanceStatus

                // This rebuilds the toolbar menu through onCreateOptionsMenu. Without it the menu
                // stays as it was built while the status was still 0, with no check-out item.
                invalidateOptionsMenu()

                // Hide loading
                findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
            }

            override fun onError(statusCode: Int, message: String) {
                // A 401 reply logs the user out and skips the toast and the overlay reset.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    User.logout(this@StoreActivity)
                } else {
                    Toast.makeText(this@StoreActivity, message, Toast.LENGTH_LONG).show()

                    // Hide loading
                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // A fresh Job is built each time and its configuration is loaded with loadPref before any
        // flag is read. The flags are strings compared with "1".
        val job = Job()
        job.configuration.loadPref(this)

        // Check-out appears only when the attendance status is 1 and at least one store-out flag
        // is "1". For example, status 1 with only the picture flag set shows it, and status 0
        // never does.
        if (_attendanceStatus == 1 && (job.configuration.attendanceStoreOutGeolocation == "1" || job.configuration.attendanceStoreOutPicture == "1")) {
            menuInflater.inflate(R.menu.store, menu)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_check_out_store -> {
                // Display loading
                findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.VISIBLE

                val job = Job()
                job.configuration.loadPref(this)

                // The combined case is tested first. If it came after the single-flag tests, a job
                // with both flags set would take the location-only branch.
                if (job.configuration.attendanceStoreOutGeolocation == "1" && job.configuration.attendanceStoreOutPicture == "1") {
                    attendWithLocationAndPicture()
                } else if (job.configuration.attendanceStoreOutGeolocation == "1") {
                    attendWithLocation()
                } else if (job.configuration.attendanceStoreOutPicture == "1") {
                    attendWithPicture()
                }
                // Returning true marks the item as handled so the default handling is skipped.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a reply to the camera request is handled here; a cancelled one only hides the
        // loading overlay. Other request codes fall through untouched.
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // Shrink the captured picture
                val bitmap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri),Attendance.PICTURE_DIMENSION_WIDTH, Attendance.PICTURE_DIMENSION_HEIGHT)

                // Save
                val out = FileOutputStream(_imageFileUri!!.path!!)
                // Writing JPEG at quality 40 to the same file path replaces the full-size capture,
                // so the upload sends the shrunk file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out)

                // Upload to server
                val job = Job()
                job.configuration.loadPref(this)

                // Coordinates go with the picture when the store-out geolocation flag is "1", which
                // makes check-out take the combined route that reads them.
                if (job.configuration.attendanceStoreOutGeolocation != "1") {
                    Attendance.post(this, Attendance.LOCATION_TYPE_STORE, _storeId, _imageFileUri!!, attendancePostListener)
                } else {
                    Attendance.post(this, Attendance.LOCATION_TYPE_STORE, _storeId, _latitude, _longitude, _imageFileUri!!, attendancePostListener)
                }
            } catch (e : Exception) {
                Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()

                // Hide loading
                findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
            }
        } else if (requestCode == PICK_PICTURE_REQUEST) {
            // Hide loading
            findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // After location is granted, a job with neither picture flag set posts location only.
            // Otherwise storage permission is requested if it is missing, and its reply arrives in
            // the storage branch below. If storage is already granted, the combined route runs.
            ASK_FINE_LOCATION_PERMISSION_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    val job = Job()
                    job.configuration.loadPref(this)

                    if (job.configuration.attendanceStoreInPicture != "1" && job.configuration.attendanceStoreOutPicture != "1") {
                        attendWithLocation()
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
                    } else {
                        attendWithLocationAndPicture()
                    }
                } else {
                    // Hide loading
                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                }
            }
            // After storage is granted, a job without the store-out geolocation flag takes the
            // picture-only route. Otherwise the combined route runs, and it checks location
            // permission again first.
            ASK_STORAGE_PERMISSION_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    val job = Job()
                    job.configuration.loadPref(this)

                    if (job.configuration.attendanceStoreOutGeolocation != "1") {
                        attendWithPicture()
                    } else {
                        attendWithLocationAndPicture()
                    }
                } else {
                    // Hide loading
                    findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Location permission is checked before storage permission. Each check that fails requests the
     * permission and returns, so the route restarts from onRequestPermissionsResult. Below API 23
     * both checks are skipped.
     */
    fun attendWithLocationAndPicture()
    {
        // Check for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_FINE_LOCATION_PERMISSION_REQUEST)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
            return
        }

        // Location
        _latitude = LocationHelper.getLatitude(this)
        // The coordinates are read once and kept in the fields, so the values passed to
        // setLocation are the same ones later posted with the picture.
        _longitude = LocationHelper.getLongitude(this)
        LocationHelper.setLocation(this, _latitude, _longitude)

        // Take a picture
        _imageFileUri = User.getPictureCameraFileUri(this, false)

        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("imageUri", _imageFileUri.toString())
        startActivityForResult(intent, PICK_PICTURE_REQUEST)
    }

    /**
     * Only location permission is needed here, and attendance is posted at once without going
     * through the camera.
     */
    fun attendWithLocation()
    {
        // Check for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_FINE_LOCATION_PERMISSION_REQUEST)
            return
        }

        // Location
        _latitude = LocationHelper.getLatitude(this)
        _longitude = LocationHelper.getLongitude(this)
        LocationHelper.setLocation(this, _latitude, _longitude)

        // Save location then submit
        Attendance.post(this, Attendance.LOCATION_TYPE_STORE, _storeId, _latitude, _longitude, attendancePostListener)
    }

    /**
     * Only storage permission is checked. A missing permission is requested and the route resumes
     * from the storage branch of onRequestPermissionsResult.
     */
    fun attendWithPicture()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
            return
        }

        // Take a picture
        _imageFileUri = User.getPictureCameraFileUri(this, false)

        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("imageUri", _imageFileUri.toString())
        startActivityForResult(intent, PICK_PICTURE_REQUEST)
    }

    /**
     * All three check-out routes share this listener. Success opens MainActivity and finishes this
     * screen so Back does not return to it. A 401 logs the user out, and other errors show the
     * message and clear the loading overlay.
     */
    private val attendancePostListener = object : Attendance.OnPostListener {
        override fun onSuccess(status: Int) {
            val intent = Intent(this@StoreActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        override fun onError(statusCode: Int, message: String) {
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                User.logout(this@StoreActivity)
            } else {
                Toast.makeText(this@StoreActivity, message, Toast.LENGTH_LONG).show()

                // Hide loading
                findViewById<RelativeLayout>(R.id.loadingRL).visibility = View.GONE
            }
        }
    }
}
