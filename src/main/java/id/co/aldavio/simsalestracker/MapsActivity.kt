/*
 * Lets the user pick a point by panning a map and returns the camera centre to the caller as
 * "latitude" and "longitude" doubles with RESULT_OK. The map opens at fixed default coordinates
 * and zoom. Once onMapReady stores the map, the GoogleApiClient is connected. On connection, the
 * last known device location, if there is one, animates the camera there. Every camera move copies
 * the target into _latitude and _longitude, so setButton returns whatever point the view is
 * centred on when pressed.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener

import kotlinx.android.synthetic.main.activity_maps.*

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {
    // Assigned only in onMapReady. The location callback reads it, which is why connect() waits
    // until after that assignment.
    private lateinit var _map: GoogleMap
    private lateinit var _googleApiClient: GoogleApiClient
    // Picked coordinates. They start at the defaults, so pressing setButton before any camera move
    // returns exactly DEFAULT_LATITUDE and DEFAULT_LONGITUDE.
    private var _latitude: Double = 0.0
    private var _longitude: Double = 0.0

    private val DEFAULT_LATITUDE = -6.21462
    private val DEFAULT_LONGITUDE = 106.84513
    private val DEFAULT_ZOOM = 15f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        toolbar.title = "Choose Store Location"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getColor(int, Theme) exists only from API 23, so older versions use the
            // single-argument form.
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        // The action bar's own title is suppressed, and the up arrow is handled in
        // onOptionsItemSelected.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _latitude = DEFAULT_LATITUDE
        _longitude = DEFAULT_LONGITUDE

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        _googleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                @SuppressLint("MissingPermission")
                override fun onConnected(p0: Bundle?) {
                    // Only coarse location is checked here. lastLocation may deliver null when no
                    // fix exists, and then the camera stays at the default.
                    if (ContextCompat.checkSelfPermission(this@MapsActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        val locationClient = LocationServices.getFusedLocationProviderClient(this@MapsActivity)
                        locationClient.lastLocation
                            .addOnSuccessListener (this@MapsActivity , object : OnSuccessListener<Location> {
                                override fun onSuccess(location: Location?) {
                                    if (location != null) {
                                        val latLng = LatLng(
                                            location.latitude,
                                            location.longitude
                                        )
                                        // The animation fires OnCameraMoveListener, so _latitude
                                        // and _longitude follow the device location without the
                                        // user panning.
                                        _map.animateCamera(CameraUpdateFactory.newLatLng(latLng))
                                    }
                                }
                            })
                    }
                }

                override fun onConnectionSuspended(p0: Int) {

                }
            })
            .addApi(LocationServices.API).build()

        // Sends back the current picked pair, then closes this screen.
        setButton.setOnClickListener {
            val intent = Intent()
            intent.putExtra("latitude", _latitude)
            intent.putExtra("longitude", _longitude)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        _map = googleMap

        // The my-location layer requires fine location. Without it the map still works, just
        // without that layer.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            _map.isMyLocationEnabled = true
        }

        // Runs repeatedly during drags and animations, so the stored pair always matches the
        // latest camera target.
        _map.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                val coordinate = _map.cameraPosition.target
                _latitude = coordinate.latitude
                _longitude = coordinate.longitude
            }
        })

        // moveCamera jumps without animation to the default target at zoom 15.
        val defaultPosition = CameraPosition.Builder().target(
            LatLng(
                DEFAULT_LATITUDE,
                DEFAULT_LONGITUDE
            )
        ).zoom(DEFAULT_ZOOM).build()
        _map.moveCamera(CameraUpdateFactory.newCameraPosition(defaultPosition))

        // Connecting only here guarantees _map is initialised before onConnected's success
        // listener uses it.
        _googleApiClient.connect()
    }

    override fun onDestroy() {
        _googleApiClient.disconnect()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow. Finishing without setResult leaves the caller with
        // RESULT_CANCELED and no coordinates.
        return if (item.itemId == android.R.id.home) {
            this.finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
