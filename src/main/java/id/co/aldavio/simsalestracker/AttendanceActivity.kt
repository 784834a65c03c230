/*
 * Runs the office check-in and check-out screen. It loads the user's attendance status, shows the
 * buttons that fit that status, and submits an attendance record through Attendance.post with a
 * location, a photo or both, as the loaded Job configuration requires. When the status is 0, a tap
 * on the check button first goes through the lateness dialog and LateActivity. It then goes to
 * attendWithLocationAndPicture, attendWithLocation or attendWithPicture, and each of these first
 * requests any runtime permission that is missing. Permission answers come back in
 * onRequestPermissionsResult, which calls the same methods again, and photos come back in
 * onActivityResult, which posts the record. The fields carry coordinates, the photo URI and the
 * lateness texts between these callbacks, and every post ends in attendancePostListener, which
 * either closes the screen with RESULT_OK or restores the buttons.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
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
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import id.co.aldavio.simsalestracker.helper.LocationHelper
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.User

import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_attendance.*

class AttendanceActivity : AppCompatActivity() {

    // Holds the file the camera writes to. It is set just before CameraActivity starts, and
    // onActivityResult reads it again, overwrites that same file with a shrunken copy and posts
    // it.
    private var _imageFileUri: Uri? = null
    // Coordinates captured before the camera opens, kept so the photo branch of onActivityResult
    // can post them. They stay 0.0 until a location flow has run.
    private var _latitude = 0.0
    private var _longitude = 0.0

    // These request codes only need to differ from each other, because onRequestPermissionsResult
    // and onActivityResult use them to tell the flows apart.
    private val ASK_FINE_LOCATION_PERMISSION_REQUEST = 1001
    private val ASK_STORAGE_PERMISSION_REQUEST = 1002

    // PICK_PICTURE_REQUEST tags the CameraActivity launch and ABSENCE_REQUEST tags the
    // AbsenceActivity launch; onActivityResult matches both.
    private val PICK_PICTURE_REQUEST = 1003
    private val ABSENCE_REQUEST = 1004

    // Tags the LateActivity launch. Its result supplies the two lateness texts before the normal
    // attendance dispatch resumes.
    internal val LATE_REQUEST = 1006

    // Filled only from a successful LateActivity result. While _description is blank, every post
    // uses the overloads without the two texts; otherwise both texts are sent.
    private var _description: String = ""
    private var _lateDescription: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)

        toolbar.title = "Absensi"

        // On API 23 and above the getColor overload that takes a theme is used, because older
        // versions only have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        else
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))

        // Set the toolbar to be the action bar
        setSupportActionBar(toolbar)
        // Enable the "up" button for more navigation options
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The spinner stays visible until the status request answers. On success, setVisibility
        // decides from the stored status which buttons to show.
        loadingRL.visibility = View.VISIBLE
        // Attendance.status is given this screen and LOCATION_TYPE_OFFICE. On success, the status is read back later
        // through Attendance.getStatus, which every branch below depends on.
        Attendance.status(this, Attendance.LOCATION_TYPE_OFFICE, object : Attendance.OnStatusListener {
            override fun onSuccess() {
                // Hide the spinner
                loadingRL.visibility = View.GONE
                setVisibility()
            }

            override fun onError(statusCode: Int, message: String) {
                when (statusCode) {
                    // A 401 logs the user out through User.logout; any other code only shows the
                    // server message as a long toast.
                    401 -> User.logout(this@AttendanceActivity)
                    else -> Toast.makeText(this@AttendanceActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        })

        // Check in / check out button
        officeCheckButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Status 0 asks about lateness before anything is posted. Any other status goes
                // straight to the attendance dispatch in the else branch.
                if (Attendance.getStatus(this@AttendanceActivity) == Attendance.STATUS_NOT_LOGIN) {

                    val builder = AlertDialog.Builder(this@AttendanceActivity)
                    builder.setMessage("Apakah anda terlambat?")
                            .setPositiveButton("Ya", object :DialogInterface.OnClickListener{
                                override fun onClick(di: DialogInterface, i: Int) {
                                    // The Ya answer posts nothing here. The flow continues in
                                    // onActivityResult under LATE_REQUEST, and only when
                                    // LateActivity returns RESULT_OK.
                                    val intent = Intent(this@AttendanceActivity, LateActivity::class.java)
                                    startActivityForResult(intent, LATE_REQUEST)
                                }
                            })
                            .setNegativeButton("Tidak", object :DialogInterface.OnClickListener{
                                override fun onClick(di: DialogInterface, i: Int) {
                                    // Tidak closes the dialog and runs the same dispatch as the
                                    // else branch, leaving _description unchanged, so the plain
                                    // overloads are used unless an earlier late answer filled it.
                                    di.cancel()

                                    // Show the spinner
                                    loadingRL.visibility = View.VISIBLE

                                    // Hiding all three buttons stops the user from starting a
                                    // second submission while one is running. setVisibility brings
                                    // them back after a cancelled camera, a denied permission or a
                                    // failed post.
                                    officeCheckButton.visibility = View.GONE
                                    officeSickButton.visibility = View.GONE
                                    officeLeaveButton.visibility = View.GONE

                                    // A fresh Job loads its configuration through loadPref on
                                    // every tap, so the settings read here are the ones stored at
                                    // that moment.
                                    val job = Job()
                                    job.configuration.loadPref(this@AttendanceActivity)

                                    // Status 0 reads the office-in settings and status 1 reads the
                                    // office-out settings. When geolocation and picture are both
                                    // 1, the combined flow runs; for example, in-geolocation 1
                                    // with in-picture 0 gives attendWithLocation. setVisibility
                                    // shows this button only when at least one of the two settings
                                    // for that status is 1, so one branch is expected to run.
                                    if (Attendance.getStatus(this@AttendanceActivity) == Attendance.STATUS_NOT_LOGIN) {
                                        if (job.configuration.attendanceOfficeInGeolocation == "1" && job.configuration.attendanceOfficeInPicture == "1") {
                                            attendWithLocationAndPicture()
                                        } else if (job.configuration.attendanceOfficeInGeolocation == "1") {
                                            attendWithLocation()
                                        } else if (job.configuration.attendanceOfficeInPicture == "1") {
                                            attendWithPicture()
                                        }
                                    } else if (Attendance.getStatus(this@AttendanceActivity) == Attendance.STATUS_LOGIN) {
                                        if (job.configuration.attendanceOfficeOutGeolocation == "1" && job.configuration.attendanceOfficeOutPicture == "1") {
                                            attendWithLocationAndPicture()
                                        } else if (job.configuration.attendanceOfficeOutGeolocation == "1") {
                                            attendWithLocation()
                                        } else if (job.configuration.attendanceOfficeOutPicture == "1") {
                                            attendWithPicture()
                                        }
                                    }

                                }
                            })

                    val alert = builder.create()
                    alert.show()


                 } else {

                    // Show the spinner
                    loadingRL.visibility = View.VISIBLE

                    // The same hiding and dispatch as the Tidak branch, used when the status is
                    // not 0 and no lateness question is asked.
                    officeCheckButton.visibility = View.GONE
                    officeSickButton.visibility = View.GONE
                    officeLeaveButton.visibility = View.GONE

                    val job = Job()
                    job.configuration.loadPref(this@AttendanceActivity)

                    // The outer check found a status other than 0, so the office-out branch is the
                    // one expected to run here.
                    if (Attendance.getStatus(this@AttendanceActivity) == Attendance.STATUS_NOT_LOGIN) {
                        if (job.configuration.attendanceOfficeInGeolocation == "1" && job.configuration.attendanceOfficeInPicture == "1") {
                            attendWithLocationAndPicture()
                        } else if (job.configuration.attendanceOfficeInGeolocation == "1") {
                            attendWithLocation()
                        } else if (job.configuration.attendanceOfficeInPicture == "1") {
                            attendWithPicture()
                        }
                    } else if (Attendance.getStatus(this@AttendanceActivity) == Attendance.STATUS_LOGIN) {
                        if (job.configuration.attendanceOfficeOutGeolocation == "1" && job.configuration.attendanceOfficeOutPicture == "1") {
                            attendWithLocationAndPicture()
                        } else if (job.configuration.attendanceOfficeOutGeolocation == "1") {
                            attendWithLocation()
                        } else if (job.configuration.attendanceOfficeOutPicture == "1") {
                            attendWithPicture()
                        }
                    }
                }
            }
        })

        officeSickButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Both absence buttons open AbsenceActivity with the extra type set to 3 here and
                // 4 for the leave button, and both share ABSENCE_REQUEST, so either return closes
                // this screen.
                var intent = Intent(this@AttendanceActivity, AbsenceActivity::class.java)
                intent.putExtra("type", Attendance.TYPE_SICK)
                startActivityForResult(intent, ABSENCE_REQUEST)
            }
        })

        officeLeaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                var intent = Intent(this@AttendanceActivity, AbsenceActivity::class.java)
                intent.putExtra("type", Attendance.TYPE_LEAVE)
                startActivityForResult(intent, ABSENCE_REQUEST)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Three results are handled: the camera photo, the LateActivity texts and the
        // AbsenceActivity return. Other request codes are ignored.
        if (requestCode == PICK_PICTURE_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    // The photo at _imageFileUri is decoded and cut to a 500 by 500 thumbnail. It
                    // is then written back over the same path as a JPEG at quality 40 before being
                    // posted, so the upload sends the reduced image.
                    var thumbImage = ThumbnailUtils.extractThumbnail(
                            MediaStore.Images.Media.getBitmap(contentResolver, _imageFileUri),
                            Attendance.PICTURE_DIMENSION_WIDTH, Attendance.PICTURE_DIMENSION_HEIGHT)
                    var out = FileOutputStream(_imageFileUri!!.path)
                    thumbImage.compress(Bitmap.CompressFormat.JPEG, 40, out)

                    val job = Job()
                    job.configuration.loadPref(this)

                    // When the geolocation setting for the current status is not 1, the post
                    // carries only the picture. The !! on _imageFileUri relies on the camera flow
                    // having stored the URI before launching.
                    val geolocation = if (Attendance.getStatus(this) == Attendance.STATUS_NOT_LOGIN) job.configuration.attendanceOfficeInGeolocation else job.configuration.attendanceOfficeOutGeolocation
                    if (geolocation != "1") {
                        if(_description.isBlank()){
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _imageFileUri!!, attendancePostListener)
                        }else{
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _description, _lateDescription, _imageFileUri!!, attendancePostListener)
                        }
                    } else {
                        // The extra true argument is passed only when the Everywhere setting for
                        // the current status is 1. For example, status 0 with in-everywhere 1
                        // gives the overload with true, while status 0 with in-everywhere 0 and
                        // out-everywhere 1 reaches the inner else and posts without it.
                        if (job.configuration.attendanceOfficeInEverywhere == "1" || job.configuration.attendanceOfficeOutEverywhere == "1") {
                            if (Attendance.getStatus(this) == Attendance.STATUS_NOT_LOGIN) {
                                if(job.configuration.attendanceOfficeInEverywhere == "1") {
                                    if(_description.isBlank()){
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, _imageFileUri!!, attendancePostListener)
                                    }else{
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, _description, _lateDescription, _imageFileUri!!, attendancePostListener)
                                    }
                                }else {
                                    if(_description.isBlank()){
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _imageFileUri!!, attendancePostListener)
                                    }else{
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _description, _lateDescription, _imageFileUri!!, attendancePostListener)
                                    }
                                }
                            } else if (Attendance.getStatus(this) == Attendance.STATUS_LOGIN) {
                                if(job.configuration.attendanceOfficeOutEverywhere == "1") {
                                    if(_description.isBlank()){
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, _imageFileUri!!, attendancePostListener)
                                    }else{
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, _description, _lateDescription, _imageFileUri!!, attendancePostListener)
                                    }
                                }else {
                                    if(_description.isBlank()){
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _imageFileUri!!, attendancePostListener)
                                    }else{
                                        Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _description, _lateDescription, _imageFileUri!!, attendancePostListener)
                                    }
                                }
                            }
                        } else {
                            // Neither Everywhere setting is 1, so the coordinates go out without
                            // the true flag, with the lateness texts added only when _description
                            // is not blank.
                            if(_description.isBlank()){
                                Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _imageFileUri!!, attendancePostListener)
                            }else{
                                Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _description, _lateDescription, _imageFileUri!!, attendancePostListener)
                            }
                        }
                    }

                } catch (ex: Exception) {
                    // Any failure while decoding, shrinking or writing the photo, or while
                    // starting the post, is logged under the tag Camera and reported with a toast.
                    Log.e("Camera", ex.toString())
                    Toast.makeText(this, "Camera Error", Toast.LENGTH_LONG).show()

                    // Hide the spinner
                    loadingRL.visibility = View.GONE
                }
            } else {
                // Hide the spinner
                loadingRL.visibility = View.GONE
                // A cancelled camera puts the screen back in its idle state: the spinner is hidden
                // and the buttons are chosen again from the stored status.
                setVisibility()
            }
        } else if(requestCode == LATE_REQUEST){
            // Only RESULT_OK continues. The two texts are stored in fields so that every later
            // post overload can include them, then the same dispatch as the check button runs.
            if(resultCode == Activity.RESULT_OK){

                // Get String data from Intent
                _description = data!!.getStringExtra("description")
                _lateDescription = data!!.getStringExtra("lateDescription")

                // Show the spinner
                loadingRL.visibility = View.VISIBLE

                officeCheckButton.visibility = View.GONE
                officeSickButton.visibility = View.GONE
                officeLeaveButton.visibility = View.GONE

                val job = Job()
                job.configuration.loadPref(this)

                // This dispatches by status and settings exactly as the check button does, but now
                // _description is set, so the overloads carrying the lateness texts are chosen.
                if (Attendance.getStatus(this) == Attendance.STATUS_NOT_LOGIN) {
                    if (job.configuration.attendanceOfficeInGeolocation == "1" && job.configuration.attendanceOfficeInPicture == "1") {
                        attendWithLocationAndPicture()
                    } else if (job.configuration.attendanceOfficeInGeolocation == "1") {
                        attendWithLocation()
                    } else if (job.configuration.attendanceOfficeInPicture == "1") {
                        attendWithPicture()
                    }
                } else if (Attendance.getStatus(this) == Attendance.STATUS_LOGIN) {
                    if (job.configuration.attendanceOfficeOutGeolocation == "1" && job.configuration.attendanceOfficeOutPicture == "1") {
                        attendWithLocationAndPicture()
                    } else if (job.configuration.attendanceOfficeOutGeolocation == "1") {
                        attendWithLocation()
                    } else if (job.configuration.attendanceOfficeOutPicture == "1") {
                        attendWithPicture()
                    }
                }
            }
        }else if(requestCode == ABSENCE_REQUEST){
            // Any return from AbsenceActivity closes this screen with RESULT_OK, whatever its own
            // result code was.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // Permission answers resume the flow that asked for them. An empty or denied grant puts the
    // screen back in its idle state through setVisibility.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            ASK_FINE_LOCATION_PERMISSION_REQUEST -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val job = Job()
                    job.configuration.loadPref(this)

                    // Once location is granted, the picture setting for the current status decides
                    // the next step. If it is not 1, the location-only flow runs. Otherwise
                    // storage permission is checked and requested if missing, and that answer
                    // arrives in the storage case below.
                    val picture = if (Attendance.getStatus(this) == Attendance.STATUS_NOT_LOGIN) job.configuration.attendanceOfficeInPicture else job.configuration.attendanceOfficeOutPicture
                    if (picture != "1") {
                        attendWithLocation()
                    } else {
                        // Require 'storage' permission
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    ASK_STORAGE_PERMISSION_REQUEST)
                        else
                            attendWithLocationAndPicture()
                    }
                } else {
                    setVisibility()
                }
            }
            ASK_STORAGE_PERMISSION_REQUEST -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val job = Job()
                    job.configuration.loadPref(this)

                    // Once storage is granted, the geolocation setting for the current status
                    // decides. If it is not 1, the picture-only flow runs; otherwise the combined
                    // flow runs, which checks location again and then opens the camera.
                    val geolocation = if (Attendance.getStatus(this) == Attendance.STATUS_NOT_LOGIN) job.configuration.attendanceOfficeInGeolocation else job.configuration.attendanceOfficeOutGeolocation
                    if (geolocation != "1")
                        attendWithPicture()
                    else
                        attendWithLocationAndPicture()
                } else {
                    setVisibility()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow enabled in onCreate closes the screen without setting a result.
            android.R.id.home -> {
                finish() // back button
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Hides the spinner and shows buttons from the stored status. Status 0 shows check, sick and
    // leave when either office-in setting is 1. Status 1 shows only the check button when either
    // office-out setting is 1. Every other status or configuration hides all three.
    fun setVisibility(){
        val job = Job()
        job.configuration.loadPref(this)

        // Hide the spinner
        loadingRL.visibility = View.GONE

        if (Attendance.getStatus(this) == Attendance.STATUS_NOT_LOGIN) {
            if (job.configuration.attendanceOfficeInPicture == "1" || job.configuration.attendanceOfficeInGeolocation == "1") {
                // Check in button
                officeCheckButton.visibility = View.VISIBLE
                // The same button is relabelled for check-in or check-out, which is why its click
                // handler dispatches on the status again.
                officeCheckButton.text = "Absen Masuk"

                // Sick button
                officeSickButton.visibility = View.VISIBLE

                // Leave button
                officeLeaveButton.visibility = View.VISIBLE
            }else{
                officeCheckButton.visibility = View.GONE
                officeSickButton.visibility = View.GONE
                officeLeaveButton.visibility = View.GONE
            }
        } else if (Attendance.getStatus(this) == Attendance.STATUS_LOGIN) {
            if (job.configuration.attendanceOfficeOutGeolocation == "1" || job.configuration.attendanceOfficeOutPicture == "1") {
                // Check out button
                officeCheckButton.visibility = View.VISIBLE
                officeCheckButton.text = "Absen Keluar"

                // Sick button
                officeSickButton.visibility = View.GONE

                // Leave button
                officeLeaveButton.visibility = View.GONE
            }else{
                officeCheckButton.visibility = View.GONE
                officeSickButton.visibility = View.GONE
                officeLeaveButton.visibility = View.GONE
            }
        } else if (Attendance.getStatus(this) == Attendance.STATUS_LOGOUT) {
            officeCheckButton.visibility = View.GONE
            officeSickButton.visibility = View.GONE
            officeLeaveButton.visibility = View.GONE
        }else{
            officeCheckButton.visibility = View.GONE
            officeSickButton.visibility = View.GONE
            officeLeaveButton.visibility = View.GONE
        }
    }

    // Permissions are requested one at a time, location first and then storage. Each request ends
    // this call, and the flow resumes in onRequestPermissionsResult. Below API 23 both checks are
    // skipped.
    fun attendWithLocationAndPicture() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_FINE_LOCATION_PERMISSION_REQUEST)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
            } else {
                // The location is read, handed back to LocationHelper.setLocation and kept in the
                // fields before the camera opens, because the post happens later in
                // onActivityResult.
                _latitude = LocationHelper.getLatitude(this)
                _longitude = LocationHelper.getLongitude(this)
                LocationHelper.setLocation(this, _latitude, _longitude)

                // Access camera
                _imageFileUri = User.getPictureCameraFileUri(this, false)
                // The file URI goes to CameraActivity as the string extra imageUri. The same URI
                // stays in _imageFileUri so the photo can be read back when the result arrives.
                var intent = Intent(this, CameraActivity::class.java)
                intent.putExtra("imageUri", "${_imageFileUri}")
                startActivityForResult(intent, PICK_PICTURE_REQUEST)
            }
        }
    }

    // The location-only flow needs only fine location permission. It reads the coordinates and
    // posts at once without opening the camera.
    fun attendWithLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_FINE_LOCATION_PERMISSION_REQUEST)
        } else {
            _latitude = LocationHelper.getLatitude(this)
            _longitude = LocationHelper.getLongitude(this)
            LocationHelper.setLocation(this, _latitude, _longitude)

            val job = Job()
            job.configuration.loadPref(this)

            // Chooses overloads the same way as the photo branch of onActivityResult, minus the
            // URI. The true flag is added only when the Everywhere setting for the current status
            // is 1, and the lateness texts only when _description is not blank.
            if (job.configuration.attendanceOfficeInEverywhere == "1" || job.configuration.attendanceOfficeOutEverywhere == "1") {
                if (Attendance.getStatus(this) == Attendance.STATUS_NOT_LOGIN) {
                    if(job.configuration.attendanceOfficeInEverywhere == "1") {
                        if(_description.isBlank()){
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, attendancePostListener)
                        }else{
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, _description, _lateDescription, attendancePostListener)
                        }
                    }else {
                        if(_description.isBlank()){
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, attendancePostListener)
                        }else{
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _description, _lateDescription, attendancePostListener)
                        }
                    }
                } else if (Attendance.getStatus(this) == Attendance.STATUS_LOGIN) {
                    if(job.configuration.attendanceOfficeOutEverywhere == "1") {
                        if(_description.isBlank()){
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, attendancePostListener)
                        }else{
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, true, _description, _lateDescription, attendancePostListener)
                        }
                    }else {
                        if(_description.isBlank()){
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, attendancePostListener)
                        }else{
                            Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, _description, _lateDescription, attendancePostListener)
                        }
                    }
                }
            } else {
                if(_description.isBlank()){
                    Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude, attendancePostListener)
                }else{
                    Attendance.post(this, Attendance.LOCATION_TYPE_OFFICE, _latitude, _longitude,_description, _lateDescription, attendancePostListener)
                }
            }
        }
    }

    // The picture-only flow needs only storage permission. It opens the camera, and the post is
    // made in onActivityResult once the photo returns.
    fun attendWithPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
        } else {
            // Access camera
            _imageFileUri = User.getPictureCameraFileUri(this, false)
            var intent = Intent(this, CameraActivity::class.java)
            intent.putExtra("imageUri", "${_imageFileUri}")
            startActivityForResult(intent, PICK_PICTURE_REQUEST)
        }
    }

    // The shared result handler for every Attendance.post call on this screen. It is a property,
    // so all flows hand the same instance to Attendance.
    private val attendancePostListener: Attendance.OnPostListener = object : Attendance.OnPostListener {
        override fun onSuccess(status: Int) {
            // Status 1 and 2 show a confirmation dialog whose OK closes the screen with RESULT_OK.
            // isFinishing is checked so no dialog is shown on a screen that is already closing.
            // Any other status closes the screen at once.
            if(status == Attendance.STATUS_LOGIN){
                val builder = AlertDialog.Builder(this@AttendanceActivity)
                builder.setMessage("Anda sudah berhasil absen masuk.")
                        .setNeutralButton("OK", object :DialogInterface.OnClickListener{
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        })

                val alert = builder.create()
                if(!isFinishing){
                    alert.show()
                }

            } else if(status == Attendance.STATUS_LOGOUT){
                val builder = AlertDialog.Builder(this@AttendanceActivity)
                builder.setMessage("Terima kasih atas kerja kerasnya hari ini.")
                        .setNeutralButton("OK", object :DialogInterface.OnClickListener{
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        })

                val alert = builder.create()
                if(!isFinishing){
                    alert.show()
                }

            } else{
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        override fun onError(statusCode: Int, message: String) {
            // On 401 the user is logged out. On other errors the message is shown, and the spinner
            // and buttons are restored through setVisibility so the user can try again.
            when (statusCode) {
                401 -> User.logout(this@AttendanceActivity)
                else -> {
                    Toast.makeText(this@AttendanceActivity, message, Toast.LENGTH_LONG).show()

                    // Hide the spinner
                    loadingRL.visibility = View.GONE
                    setVisibility()
                }
            }
        }
    }
}
