/*
 * Serves as the home screen. It builds the navigation drawer and its header (user name, job,
 * avatar), then loads the job, the attendance status and the overtime status in turn before it
 * shows a two-column grid of shortcut menus. Each resume fetches the time from the server and
 * advances it by itself on every ACTION_TIME_TICK, and stores the device location through both
 * GPSListener and the fused provider. An avatar can be picked or captured, shrunk, saved and
 * uploaded. Shared state connects the calls: `_avatarFileUri` links `chooseImage` to
 * `onActivityResult`, `_notificationTV` is filled by the options menu for `setNotificationCount`,
 * and the time receiver fields pair `onResume` with `onPause`.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.picasso.Picasso

import id.co.aldavio.simsalestracker.adapter.MainAdapter
import id.co.aldavio.simsalestracker.helper.Constant
import id.co.aldavio.simsalestracker.helper.GPSListener
import id.co.aldavio.simsalestracker.helper.ImageCircleTransform
import id.co.aldavio.simsalestracker.helper.LocationHelper
import id.co.aldavio.simsalestracker.model.collection.ShortcutMenus
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.Notification
import id.co.aldavio.simsalestracker.model.singleton.ShortcutMenu
import id.co.aldavio.simsalestracker.model.singleton.Time
import id.co.aldavio.simsalestracker.model.singleton.User
import id.co.aldavio.simsalestracker.service.FirebaseMessageService

import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_main.*

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created only after the overtime status succeeds. `onResume` treats a non-null value as proof
     * that the grid exists and can be refreshed in place.
     */
    internal var _adapter: MainAdapter? = null
    /**
     * `chooseImage` sets this to the camera file, so a capture that returns no data can still be
     * found. `onActivityResult` replaces it with the picked image URI, then with the app's own
     * file before upload.
     */
    private var _avatarFileUri: Uri? = null
    /**
     * Time from the server, not from the device clock. The tick receiver adds one minute to it
     * each time it fires.
     */
    internal var _currentTime: DateTime? = null
    /**
     * Stays null until `onCreateOptionsMenu` inflates the notification action view, so every
     * reader has to handle null.
     */
    private var _notificationTV: TextView? = null
    internal var _timeReceiver: BroadcastReceiver? = null
    /**
     * Stops `onPause` from unregistering a receiver that was never registered or was already
     * removed, which would throw.
     */
    internal var _timeReceiverRegistered: Boolean = false
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Replaced on every `updateLocation` call, which first stops the one it replaces. It is kept
     * so `onDestroy` can stop the GPS updates.
     */
    private var gpsListener: GPSListener? = null

    /**
     * The adapter holds this same list instance, so clearing and refilling it followed by
     * `notifyDataSetChanged` updates the grid without building a new adapter.
     */
    internal val _shortcutMenus = ArrayList<ShortcutMenu>()

    /**
     * Active only between `onResume` and `onPause`. It refreshes the badge when
     * FirebaseMessageService sends its local broadcast.
     */
    private val _notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setNotificationCount()
        }
    }

    /**
     * The startup work runs in sequence: token registration, the phone-state permission, the
     * toolbar and drawer, the header, the job/attendance/overtime chain and finally location.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Store device token to the server
        FirebaseInstanceId.getInstance().token?.let {
            // Runs only when a token is already available; a null token skips registration. A 401
            // reply logs the user out, and any other error is shown as a toast.
            User.registerFirebaseToken(this, it, object : User.OnRegisterFirebaseTokenListener {
                override fun onSuccess(token: String) {
                    Log.i("Firebase token", "registered")
                }

                override fun onError(statusCode: Int, message: String) {
                    if (statusCode == 401) {
                        User.logout(this@MainActivity)
                    } else {
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                    }
                }
            })
        }

        // From API 23 on, the IMEI is saved only after READ_PHONE_STATE is granted. If the request
        // is denied, `onRequestPermissionsResult` finishes the activity.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), ASK_PHONE_STATE_REQUEST)
            } else {
                User.setIMEI(this, Constant.getIMEI(this))
            }
        } else {
            User.setIMEI(this, Constant.getIMEI(this))
        }

        toolbar.title = "Sales Tracker"
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        val headerView = nav_view.getHeaderView(0)
        // The header shows the username and the npo value separated by " / ".
        headerView.findViewById<TextView>(R.id.usernameTV).text = "${User.getUsername(this)} / ${User.getNpo(this)}"

        // change shape
        Picasso
                .get()
                .load(User.getAvatarUrl(this))
                .placeholder(R.mipmap.ic_launcher_round)
                .transform(ImageCircleTransform())
                .into(headerView.findViewById<ImageView>(R.id.avatarIV))

        // On API 23+ a missing storage permission triggers a request first. `chooseImage` then
        // runs from `onRequestPermissionsResult` only if the permission is granted.
        headerView.findViewById<ImageView>(R.id.avatarIV).setOnClickListener {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // Check Permission
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE_PERMISSION_REQUEST)
                } else {
                    chooseImage()
                }
            } else {
                chooseImage()
            }
        }

        // The loading overlay stays up until the chain below either builds the grid or fails with
        // a non-401 error. Every such branch hides it and calls `setVisibility`.
        loadingRL.visibility = View.VISIBLE

        // Each call starts only after the previous one succeeds: job, then attendance status, then
        // overtime status. A 401 at any step logs the user out.
        Job.fetch(this, object : Job.OnFetchListener {
            override fun onSuccess(job: Job) {
                headerView.findViewById<TextView>(R.id.jobTV).text = job.name

                Attendance.status(this@MainActivity, Attendance.LOCATION_TYPE_OFFICE, object : Attendance.OnStatusListener {
                    override fun onSuccess() {
                        // masuk ke store page jika status absensi store
                        if (Attendance.getCurrentStoreId(this@MainActivity) != 0) {
                            val intent = Intent(this@MainActivity, StoreActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtra("storeId", Attendance.getCurrentStoreId(this@MainActivity))

                            startActivity(intent)
                            finish()
                        }

                        Attendance.overtimeStatus(this@MainActivity, object : Attendance.OnStatusListener {
                            override fun onSuccess() {
                                // Clearing first keeps a repeated success from adding the shortcut
                                // items twice.
                                _shortcutMenus.clear()
                                _shortcutMenus.addAll(ShortcutMenus.fetch(this@MainActivity))

                                _adapter = MainAdapter(_shortcutMenus)

                                mainRV.adapter = _adapter
                                // Two columns, so for example six shortcuts fill three rows.
                                mainRV.layoutManager = GridLayoutManager(this@MainActivity, 2)

                                loadingRL.visibility = View.GONE

                                // Called after the fetches because it reads the stored attendance
                                // status and the job configuration that those calls are expected
                                // to save.
                                setVisibility()
                            }

                            override fun onError(statusCode: Int, message: String) {
                                if (statusCode == 401) {
                                    User.logout(this@MainActivity)
                                } else {
                                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()

                                    loadingRL.visibility = View.GONE

                                    setVisibility()
                                }
                            }
                        })
                    }

                    override fun onError(statusCode: Int, message: String) {
                        if (statusCode == 401) {
                            User.logout(this@MainActivity)
                        } else {
                            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()

                            loadingRL.visibility = View.GONE

                            setVisibility()
                        }
                    }
                })
            }

            override fun onError(statusCode: Int, message: String) {
                if (statusCode == 401) {
                    User.logout(this@MainActivity)
                } else {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()

                    loadingRL.visibility = View.GONE

                    setVisibility()
                }
            }
        })

        // Must be assigned before `updateLocation` reads `lastLocation`; otherwise the lateinit
        // property throws.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        updateLocation()
    }

    /**
     * When the drawer is open, Back closes it instead of leaving the activity.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Two request codes are handled. An attendance result refreshes the drawer items. A picture
     * result saves a 200x200 JPEG and uploads it as the avatar.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ATTENDANCE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                setVisibility()
            }
        } else if (requestCode == PICK_PICTURE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                drawer_layout.closeDrawer(GravityCompat.START)

                loadingRL.visibility = View.VISIBLE

                // A result without a data URI is treated as a camera capture, so the file URI set
                // in `chooseImage` is kept. A data URI is the picked image's.
                var isCamera = true
                if (data?.data != null) {
                    isCamera = false
                    _avatarFileUri = data.data
                }

                var stream: FileOutputStream? = null
                try {
                    if (_avatarFileUri != null) {
                        var selectedImageBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, _avatarFileUri)
                        // `extractThumbnail` scales and center-crops to exactly 200x200. A
                        // 4000x3000 photo, for example, becomes a square 200x200 crop before
                        // compression.
                        selectedImageBitmap = ThumbnailUtils.extractThumbnail(selectedImageBitmap, User.AVATAR_DIMENSION_WIDTH, User.AVATAR_DIMENSION_HEIGHT)

                        // A picked picture is written to the app's own file before upload
                        if (!isCamera)
                            _avatarFileUri = User.getPictureCameraFileUri(this, false)

                        // In the camera case this overwrites the captured file itself with the
                        // thumbnail. In the pick case it writes to the app's own file, so the
                        // upload always reads an app-owned file.
                        stream = FileOutputStream(_avatarFileUri!!.path)
                        // JPEG quality 40 keeps the upload small at a visible cost in quality.
                        selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream)
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Tidak dapat menyimpan gambar", Toast.LENGTH_SHORT).show()
                    Log.e("Camera Error", e.localizedMessage)
                } finally {
                    try {
                        stream?.close()
                    } catch (e: IOException) {
                        Toast.makeText(this, "Camera Error", Toast.LENGTH_SHORT).show()
                        Log.e("Camera Error", e.localizedMessage)
                    }
                }

                // On success the header avatar is reloaded from the stored avatar URL, and the
                // drawer that was closed before the upload is opened again.
                User.uploadAvatar(this, _avatarFileUri!!, object : User.OnUploadAvatarListener {
                    override fun onSuccess() {
                        loadingRL.visibility = View.GONE

                        val headerView = nav_view.getHeaderView(0)
                        Picasso
                                .get()
                                .load(User.getAvatarUrl(this@MainActivity))
                                .transform(ImageCircleTransform())
                                .placeholder(R.mipmap.ic_launcher_round)
                                .into(headerView.findViewById<ImageView>(R.id.avatarIV))

                        drawer_layout.openDrawer(GravityCompat.START)
                    }

                    override fun onError(statusCode: Int, message: String) {
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()

                        loadingRL.visibility = View.GONE
                    }
                })
            }
        }
    }

    /**
     * Every selection closes the drawer and returns true so the item shows as selected. Only
     * Attendance is started for a result, so that an OK result re-runs `setVisibility`.
     */
    public override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_assignment -> {
                startActivity(Intent(this, AssignmentActivity::class.java))
            }
            R.id.nav_attendance -> {
                startActivityForResult(Intent(this, AttendanceActivity::class.java), ATTENDANCE_REQUEST)
            }
            R.id.nav_attendances -> {
                startActivity(Intent(this, AttendancesActivity::class.java))
            }
            R.id.nav_change_password -> {
                startActivity(Intent(this, ChangePasswordActivity::class.java))
            }
            R.id.nav_customer -> {
                startActivity(Intent(this, CustomersActivity::class.java))
            }
            R.id.nav_documentation -> {
                startActivity(Intent(this, DocumentationsActivity::class.java))
            }
            R.id.nav_logout -> {
                User.logout(this)
            }
            R.id.nav_overtimes -> {
                startActivity(Intent(this, OvertimesActivity::class.java))
            }
            R.id.nav_profile -> {
                startActivity(Intent(this, ProfileActivity::class.java))
            }
            R.id.nav_survey -> {
                startActivity(Intent(this, SurveysActivity::class.java))
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * An empty `grantResults` means the request was cancelled and counts as a denial. Storage and
     * location denials are ignored, but a phone-state denial finishes the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            ASK_STORAGE_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    chooseImage()
            }

            ASK_FINE_LOCATION_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    updateLocation()
            }

            ASK_PHONE_STATE_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    User.setIMEI(this, Constant.getIMEI(this))
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Each resume re-registers the notification receiver, refreshes the drawer, shortcuts, badge
     * and location, and fetches the server time again. `onPause` undoes the receiver
     * registrations.
     */
    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(this).registerReceiver(_notificationReceiver, IntentFilter(FirebaseMessageService.BROADCAST_RESULT))
        Notification.setReceiverRegistered(this, true)

        setVisibility()

        // Skipped until the first successful overtime fetch has created the adapter and attached
        // the grid.
        if (_adapter != null) {
            _shortcutMenus.clear()
            _shortcutMenus.addAll(ShortcutMenus.fetch(this))

            _adapter!!.notifyDataSetChanged()
        }

        // On the first resume the menu usually does not exist yet; `onCreateOptionsMenu` then sets
        // the count itself.
        if (_notificationTV != null)
            setNotificationCount()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        updateLocation()

        // A new tick receiver is created and registered on the first successful fetch that arrives
        // while resumed. `onPause` unregisters it, so each resume holds at most one.
        Time.fetch(this, object : Time.OnFetchListener {
            override fun onSuccess(currentTime: DateTime) {
                _currentTime = currentTime

                var fmt = DateTimeFormat.forPattern("dd MMMM yyyy")
                dateTV.text = fmt.print(_currentTime)

                fmt = DateTimeFormat.forPattern("HH:mm")
                timeTV.text = fmt.print(_currentTime)

                // Registered only while resumed and not yet registered, so `onPause` removes the
                // only one there is.
                if (_timeReceiverRegistered || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    return

                _timeReceiverRegistered = true

                _timeReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // ACTION_TIME_TICK arrives once a minute and only reaches receivers
                        // registered at runtime, as this one is. If the server said 23:59, the
                        // next tick shows 00:00 and `dateTV` moves to the following day.
                        if (intent.action!!.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                            if (_currentTime != null) {
                                _currentTime = _currentTime!!.plusMinutes(1)

                                fmt = DateTimeFormat.forPattern("dd MMMM yyyy")
                                dateTV.text = fmt.print(_currentTime)

                                fmt = DateTimeFormat.forPattern("HH:mm")
                                timeTV.text = fmt.print(_currentTime)
                            }
                        }
                    }
                }

                registerReceiver(_timeReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_notificationReceiver)
        Notification.setReceiverRegistered(this, false)

        // The flag check prevents an IllegalArgumentException when the time fetch failed and the
        // receiver was never registered.
        if (_timeReceiver != null && _timeReceiverRegistered) {
            unregisterReceiver(_timeReceiver)
            _timeReceiverRegistered = false
        }

        super.onPause()
    }

    override fun onDestroy() {
        // Stops the listener created by the last `updateLocation` call; each call stopped the
        // one before.
        gpsListener?.stopUsingGPS()

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main, menu)

        // The notification item uses a custom action view, so the badge text and the icon click
        // are looked up inside that view.
        val menuItem = menu.findItem(R.id.action_notification)
        val actionView = menuItem.actionView
        _notificationTV = actionView.findViewById(R.id.notificationTV)

        // Bind the click action
        val item = menu.findItem(R.id.action_notification)
        val itemActionView = item.actionView
        itemActionView.findViewById<ImageView>(R.id.notificationIV).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        // Runs here because `invalidateOptionsMenu` from `setVisibility` rebuilds the menu, which
        // replaces `_notificationTV` with a new view.
        setNotificationCount()

        return true
    }

    /**
     * Reads the job configuration from preferences into a fresh Job. It shows the four work items
     * when the attendance status is neither 0 nor 3. Otherwise it hides them if either the
     * office-in picture or the office-in geolocation setting is "1".
     */
    internal fun setVisibility() {
        val job = Job()
        job.configuration.loadPref(this)

        val assignmentItem = nav_view.menu.findItem(R.id.nav_assignment)
        val documentationItem = nav_view.menu.findItem(R.id.nav_documentation)
        val customerItem = nav_view.menu.findItem(R.id.nav_customer)
        val surveyItem = nav_view.menu.findItem(R.id.nav_survey)

        // With status 0 and both settings at "0", neither branch runs, so the items keep whatever
        // visibility they had before.
        if (Attendance.getStatus(this) != Attendance.STATUS_NOT_LOGIN && Attendance.getStatus(this) != Attendance.STATUS_ABSENCE) {
            assignmentItem.setVisible(true)
            documentationItem.setVisible(true)
            customerItem.setVisible(true)
            surveyItem.setVisible(true)
        } else if (job.configuration.attendanceOfficeInPicture == "1" || job.configuration.attendanceOfficeInGeolocation == "1") {
            assignmentItem.setVisible(false)
            documentationItem.setVisible(false)
            customerItem.setVisible(false)
            surveyItem.setVisible(false)
        }

        // Forces the options menu to be rebuilt, which calls `onCreateOptionsMenu` again.
        invalidateOptionsMenu()
    }

    /**
     * Builds a chooser with the image picker as the main target and one explicit capture intent
     * for each camera app. All capture intents write to the same output file.
     */
    private fun chooseImage() {
        val pickIntent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_PICK
        }

        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val intentList = ArrayList<Intent>()
        val list = packageManager.queryIntentActivities(takePhotoIntent, 0)

        // The two URIs come from the same helper with different flags. The false one is kept for
        // reading back in `onActivityResult`, and the true one is handed to the camera apps.
        _avatarFileUri = User.getPictureCameraFileUri(this, false)
        val outputFileUri = User.getPictureCameraFileUri(this, true)

        // Setting the component and package pins each copy to one resolved activity, so every
        // camera app appears as a separate chooser entry carrying EXTRA_OUTPUT.
        list.forEach {
            val packageName = it.activityInfo.packageName
            val intent = Intent(takePhotoIntent)
            intent.component = ComponentName(it.activityInfo.packageName, it.activityInfo.name)
            intent.`package` = packageName

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
            intentList.add(intent)
        }

        // EXTRA_INITIAL_INTENTS adds the camera entries next to the targets that handle
        // ACTION_PICK.
        val chooserIntent = Intent.createChooser(pickIntent, "Choose Picture").apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
        }

        startActivityForResult(chooserIntent, PICK_PICTURE_REQUEST)
    }

    /**
     * A count of zero or less hides the badge. A count of 3, for example, shows "3".
     */
    private fun setNotificationCount() {
        val count = Notification.count(this)

        if (count > 0 && _notificationTV != null) {
            _notificationTV!!.visibility = View.VISIBLE
            _notificationTV!!.text = count.toString()
        } else {
            _notificationTV?.visibility = View.GONE
        }
    }

    /**
     * On API 23+ without fine location, it requests the permission and returns;
     * `onRequestPermissionsResult` calls it again once the permission is granted.
     */
    private fun updateLocation() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_FINE_LOCATION_PERMISSION_REQUEST)

                return
            }
        }

        gpsListener?.stopUsingGPS()
        gpsListener = GPSListener(this, object : GPSListener.OnLocationUpdated {
            override fun onUpdated(location: Location) {
                // A mock location closes the activity right away, so no coordinates from it are
                // stored.
                if (LocationHelper.isMockLocationOn(location, this@MainActivity)) {
                    Toast.makeText(this@MainActivity, "Fake GPS terdeteksi.", Toast.LENGTH_LONG).show()
                    finish()
                    return
                }

                // If the listener reports it cannot get a location, the settings alert is shown
                // instead of storing coordinates.
                if (gpsListener!!.canGetLocation()) {
                    val latitude = gpsListener!!.latitude
                    val longitude = gpsListener!!.longitude

                    LocationHelper.setLocation(this@MainActivity, latitude, longitude)
                } else {
                    gpsListener!!.showSettingAlert()
                }
            }
        })

        // The last known fix is stored at once, without waiting for GPSListener's first update.
        fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        val latitude = location.latitude
                        val longitude = location.longitude

                        LocationHelper.setLocation(this@MainActivity, latitude, longitude)
                    }
                }
    }

    /**
     * Request codes only need to differ from one another, so that permission and activity results
     * are routed to the right branch.
     */
    companion object {
        private const val ASK_FINE_LOCATION_PERMISSION_REQUEST = 104
        private const val ASK_PHONE_STATE_REQUEST = 105
        private const val ASK_STORAGE_PERMISSION_REQUEST = 102
        private const val ATTENDANCE_REQUEST = 101
        private const val PICK_PICTURE_REQUEST = 103
    }
}
