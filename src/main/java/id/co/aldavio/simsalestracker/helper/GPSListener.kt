/*
 * Starts listening for network and GPS locations as soon as it is constructed and keeps the latest
 * fix. It passes each new location to the OnLocationUpdated callback. Callers read canGetLocation,
 * latitude and longitude, then call stopUsingGPS to unregister. If GPS is off, a dialog offers the
 * location settings.
 */
package id.co.aldavio.simsalestracker.helper

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.util.Log

class GPSListener(private val context: Context, private val onLocationUpdated: OnLocationUpdated) : Service(), LocationListener  {
    private var locationManager: LocationManager? = null
    private var _isGPSEnabled = false
    private var _isNetworkEnabled = false
    private var _canGetLocation = false
    private var _location: Location? = null

    init {
        getLocation()
    }

    private fun getLocation() {
        try {
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            _isGPSEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // The dialog does not stop this method, so network updates are still requested while
            // GPS is off.
            if (!_isGPSEnabled)
                showSettingAlert()

            _isNetworkEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // The flag turns true when either provider is enabled, before any fix has arrived.
            if (_isGPSEnabled || _isNetworkEnabled) {
                _canGetLocation = true
                if (_isNetworkEnabled)
                    locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this)

                if (_isGPSEnabled)
                    locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this)
            }
        } catch (ex: SecurityException) {
            // A missing location permission ends up here and is only logged, so later requests in
            // the try block are skipped.
            Log.e("Get Location Error", ex.localizedMessage)
        }
    }

    fun canGetLocation() : Boolean {
        return this._canGetLocation
    }

    /**
     * Reports 0.0 until onLocationChanged has stored a first fix; longitude below behaves the
     * same.
     */
    val latitude : Double get() {
        return if (_location != null) _location!!.latitude else 0.0
    }

    val longitude : Double get() {
        return if (_location != null) _location!!.longitude else 0.0
    }

    fun stopUsingGPS() {
        if (locationManager != null)
            locationManager!!.removeUpdates(this)
    }

    fun showSettingAlert() {
        val alertDialog = AlertDialog.Builder(context)

        alertDialog.setTitle("GPS Setting")
        alertDialog.setMessage("GPS is not enabled. Do you want to go to setting menu?")
        alertDialog.setPositiveButton("Settings") { _, _ ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            context.startActivity(intent)
        }
        // Cancel casts the context to Activity and finishes it, so the listener must be built with
        // an Activity context.
        alertDialog.setNegativeButton("Cancel") { _, _ ->
            (context as Activity).finish()
        }
        alertDialog.show()
    }

    override fun onLocationChanged(location: Location) {
        this._location = location
        Log.v("LOCATION", "IN ON LOCATION CHANGE, lat=" + location.latitude + ", lon=" + location.longitude)
        onLocationUpdated.onUpdated(location)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onProviderDisabled(provider: String) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {

    }

    companion object {
        /**
         * With a zero distance threshold, only the 5000 ms minimum interval limits how often
         * updates arrive.
         */
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES : Long = 0
        private const val MIN_TIME_BW_UPDATES : Long = 1000 * 5
    }

    interface OnLocationUpdated {
        fun onUpdated(location: Location)
    }
}
