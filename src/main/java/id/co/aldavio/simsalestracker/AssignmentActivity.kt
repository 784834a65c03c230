/*
 * Runs a tabbed assignment screen and a store check-in that gathers a GPS fix, a camera photo, or
 * both, as the Job configuration flags loaded from preferences require, then posts the attendance.
 * checkIn stores the store id, shows the loading overlay and picks one of the attendWith methods.
 * Each of those first requests any missing runtime permission, and onRequestPermissionsResult
 * re-enters the flow once the permission is granted. Coordinates arrive through a GPSListener
 * callback and photos through onActivityResult, so the store id, coordinates and image Uri live in
 * fields between these asynchronous steps. attendancePostListener ends every path, either opening
 * the store screen or reporting the error.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.AssignmentTabAdapter
import id.co.aldavio.simsalestracker.helper.GPSListener
import id.co.aldavio.simsalestracker.helper.LocationHelper
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_assignment.*

import java.io.FileOutputStream

class AssignmentActivity : AppCompatActivity() {
    companion object {
        /**
         * Request codes route permission and activity results back to the right branch, so they
         * must stay distinct from each other.
         */
        private const val ASK_FINE_LOCATION_PERMISSION_REQUEST = 1003
        private const val ASK_STORAGE_PERMISSION_REQUEST = 1004
        private const val PICK_PICTURE_REQUEST = 1005

        private const val SELF_ASSIGNMENT_REQUEST = 1232
    }

    /**
     * Set in onCreate and refreshed after a self-assignment returns OK, so the `!!` in
     * onActivityResult relies on onCreate having run.
     */
    private var _adapter: AssignmentTabAdapter? = null

    /**
     * These fields carry the check-in state across callbacks. The coordinates start at 0.0 and
     * keep their last values until a new GPS fix overwrites them.
     */
    private var _storeId: Int = 0
    private var _latitude: Double = 0.0
    private var _longitude: Double = 0.0
    private var _imageFileUri: Uri? = null

    /**
     * Held in a field so that both the location callback and the post listener can stop GPS
     * updates.
     */
    private var gpsListener: GPSListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment)

        toolbar.title = "Penugasan"
        // The two-argument getColor exists only from API 23. Older versions fall back to the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        }
        else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        // The action bar is non-null here because the toolbar was installed as the action bar on
        // the previous line.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _adapter = AssignmentTabAdapter(this.supportFragmentManager)

        // Flags are read fresh from preferences and compared against the string "1". Any other
        // value, including an empty one, counts as off.
        val job = Job()
        job.configuration.loadPref(this)
        if (job.configuration.assignmentBySales == "1" || job.configuration.assignmentBySpvApproval == "1"){
            selfAssignmentButton.visibility = View.VISIBLE
            selfAssignmentButton.setOnClickListener {
                this.startActivityForResult(Intent(this@AssignmentActivity, SelfAssignmentActivity::class.java), SELF_ASSIGNMENT_REQUEST)
            }
        }
        else{
            selfAssignmentButton.visibility = View.GONE
        }

        assignmentVP.adapter = _adapter
        // Called after the adapter is set so that the tabs are built from the adapter's pages.
        assignmentTL.setupWithViewPager(assignmentVP)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result: Boolean
        when (item.itemId){
            // The toolbar's up arrow simply closes this screen.
            android.R.id.home -> {
                result = true
                finish()
            }
            else -> {
                result = super.onOptionsItemSelected(item)
            }
        }

        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the self-assignment and picture request codes are handled. Results for any other
        // code are ignored.
        if (requestCode == SELF_ASSIGNMENT_REQUEST){
            if (resultCode == Activity.RESULT_OK){
                // The tab list reloads only when the self-assignment screen reports RESULT_OK.
                _adapter!!.refresh()
            }
        }
        else if (requestCode == PICK_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            try{
                // Decodes the full image at _imageFileUri and scales and crops it to a centred 500
                // by 500 thumbnail.
                val bitmap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri), Attendance.PICTURE_DIMENSION_WIDTH, Attendance.PICTURE_DIMENSION_HEIGHT)
                // Overwrites the same file path with a JPEG at quality 40, so the file posted next
                // is the reduced image.
                val fos = FileOutputStream(_imageFileUri!!.path)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos)

                val job = Job()
                job.configuration.loadPref(this)
                // If the store-in geolocation flag is "1", the post uses the coordinates that the
                // combined route put in the fields along with the picture.
                if (job.configuration.attendanceStoreInGeolocation == "1") {
                    Attendance.post(this, Attendance.LOCATION_TYPE_STORE, _storeId, _latitude, _longitude, _imageFileUri!!, attendancePostListener)
                } else {
                    Attendance.post(this, Attendance.LOCATION_TYPE_STORE, _storeId, _imageFileUri!!, attendancePostListener)
                }
            }
            catch (ex: Exception){
                Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()
                loadingRL.visibility = View.GONE
            }
        }
        else if (requestCode == PICK_PICTURE_REQUEST) {
            // The camera was cancelled, so the check-in ends here.
            loadingRL.visibility = View.GONE
        }
    }

    /**
     * Resumes check-in after a grant. When the result array is empty or the permission is denied,
     * the loading overlay is hidden and nothing further happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            ASK_FINE_LOCATION_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val job = Job()
                    job.configuration.loadPref(this)
                    // With location granted, the picture flags decide whether storage is also
                    // needed. If storage is still missing, the flow continues in the storage
                    // branch after that grant.
                    if (job.configuration.attendanceStoreInPicture == "1" || job.configuration.attendanceStoreOutPicture == "1") {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    ASK_STORAGE_PERMISSION_REQUEST)
                        } else {
                            attendWithLocationAndPicture()
                        }
                    } else {
                        attendWithLocation()
                    }
                } else {
                    loadingRL.visibility = View.GONE
                }
                return
            }
            ASK_STORAGE_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val job = Job()
                    job.configuration.loadPref(this)
                    // With storage granted, the store-in geolocation flag chooses between the
                    // combined path and the picture-only path.
                    if (job.configuration.attendanceStoreInGeolocation == "1") {
                        attendWithLocationAndPicture()
                    } else {
                        attendWithPicture()
                    }
                } else {
                    loadingRL.visibility = View.GONE
                }
                return
            }
        }
    }

    fun checkIn(storeId: Int) {
        // Stored before any asynchronous step because every later post reads _storeId.
        _storeId = storeId
        loadingRL.visibility = View.VISIBLE

        val job = Job()
        job.configuration.loadPref(this)
        // Both flags are tested first because the else-if branches below would otherwise pick only
        // one of them. If neither flag is "1", no attend method is called.
        if (job.configuration.attendanceStoreInGeolocation == "1" && job.configuration.attendanceStoreInPicture == "1") {
            attendWithLocationAndPicture()
        }
        else if (job.configuration.attendanceStoreInGeolocation == "1") {
            attendWithLocation()
        }
        else if (job.configuration.attendanceStoreInPicture == "1") {
            attendWithPicture()
        }
    }

    fun attendWithLocationAndPicture() {
        // Permissions are checked only on API 23 and above. Location is requested before storage,
        // and each grant comes back through onRequestPermissionsResult, which calls this method
        // again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_FINE_LOCATION_PERMISSION_REQUEST)
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
        }
        else {
            gpsListener = GPSListener(this, object : GPSListener.OnLocationUpdated {
                override fun onUpdated(location: Location) {
                    // GPS is stopped on the first update, so exactly one fix is used per check-in.
                    gpsListener!!.stopUsingGPS()
                    if (gpsListener!!.canGetLocation()) {
                        _latitude = gpsListener!!.latitude
                        _longitude = gpsListener!!.longitude
                        LocationHelper.setLocation(this@AssignmentActivity, _latitude, _longitude)

                        // A file Uri is created for the photo and passed as the string extra
                        // "imageUri". The result returns under PICK_PICTURE_REQUEST, where the
                        // file at that Uri is read.
                        _imageFileUri = User.getPictureCameraFileUri(this@AssignmentActivity, false)
                        val cameraIntent = Intent(this@AssignmentActivity, CameraActivity::class.java)
                        cameraIntent.putExtra("imageUri", _imageFileUri.toString())
                        this@AssignmentActivity.startActivityForResult(cameraIntent , PICK_PICTURE_REQUEST)
                    } else {
                        // Without a usable location, the overlay is hidden and the settings alert
                        // is shown instead of posting.
                        loadingRL.visibility = View.GONE
                        gpsListener!!.showSettingAlert()
                    }
                }
            })
        }
    }

    /**
     * Location-only path, which checks only the fine-location permission.
     */
    fun attendWithLocation() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_FINE_LOCATION_PERMISSION_REQUEST)
        }
        else {
            gpsListener = GPSListener(this, object : GPSListener.OnLocationUpdated {
                override fun onUpdated(location: Location) {
                    gpsListener!!.stopUsingGPS()
                    if (gpsListener!!.canGetLocation()) {
                        _latitude = gpsListener!!.latitude
                        _longitude = gpsListener!!.longitude
                        LocationHelper.setLocation(this@AssignmentActivity, _latitude, _longitude)

                        // Posts the coordinates without a picture once the fix is stored.
                        Attendance.post(this@AssignmentActivity, Attendance.LOCATION_TYPE_STORE, _storeId, _latitude, _longitude, attendancePostListener)
                    } else {
                        loadingRL.visibility = View.GONE
                        gpsListener!!.showSettingAlert()
                    }
                }
            })
        }
    }

    /**
     * Picture-only path, which checks only the storage permission. The post happens later, in
     * onActivityResult.
     */
    fun attendWithPicture() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
        }
        else {
            _imageFileUri = User.getPictureCameraFileUri(this, false)
            val cameraIntent = Intent(this, CameraActivity::class.java)
            cameraIntent.putExtra("imageUri", _imageFileUri.toString())
            startActivityForResult(cameraIntent, PICK_PICTURE_REQUEST)
        }
    }

    /**
     * A single listener shared by every attendance post in this screen.
     */
    private val attendancePostListener = object : Attendance.OnPostListener {
        override fun onSuccess(status: Int) {
            // The null check covers the picture-only path, where no GPSListener may ever have been
            // created.
            if (gpsListener != null) {
                gpsListener!!.stopUsingGPS()
            }

            loadingRL.visibility = View.GONE
            // CLEAR_TASK together with NEW_TASK empties the back stack, so the store screen for
            // _storeId becomes the new root and this activity is finished.
            startActivity(Intent(this@AssignmentActivity, StoreActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                  ).putExtra("storeId", _storeId))
            finish()
        }

        override fun onError(statusCode: Int, message: String) {
            if (gpsListener != null) {
                gpsListener!!.stopUsingGPS()
            }

            // 401: session is no longer valid
            if (statusCode == 401) {
                User.logout(this@AssignmentActivity)
            }
            else {
                // For all other errors, the server message is shown and the overlay is hidden so
                // the user can retry.
                Toast.makeText(this@AssignmentActivity, message, Toast.LENGTH_LONG).show()
                loadingRL.visibility = View.GONE
            }
        }
    }
}
