// Stand-in for play-services-maps (SupportMapFragment, GoogleMap, CameraUpdateFactory): the real map renders
// through the Google Play services app, absent under Robolectric, so its map would never become ready.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** Hands its map to each callback on the main thread, after getMapAsync returns, once the fragment is attached. */
open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val callbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        deliver()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        callbacks.add(callback)
        if (isAdded) deliver()
    }

    private fun deliver() {
        Handler(Looper.getMainLooper()).post {
            val ready = ArrayList(callbacks)
            callbacks.clear()
            ready.forEach { it.onMapReady(map) }
        }
    }
}

/** Keeps its camera; every camera change calls the move listener. */
class GoogleMap internal constructor() {
    interface OnCameraMoveListener {
        fun onCameraMove()
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    var isMyLocationEnabled = false
    private var cameraMoveListener: OnCameraMoveListener? = null

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition)
        cameraMoveListener?.onCameraMove()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)
}

class CameraUpdate internal constructor(internal val apply: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom) }

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }
}
