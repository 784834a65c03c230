// Stand-in for play-services-location (fused location): the real client binds to the Google Play services app,
// absent under Robolectric, so no location would ever arrive; this one gives the LocationManager's last known fix.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.Api
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmField
    val API = Api()

    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    /** The GPS provider's last known fix, else the network provider's; null if neither has one. */
    val lastLocation: Task<Location>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Task(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
        }
}
