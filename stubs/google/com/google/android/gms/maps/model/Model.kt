// Stand-in for play-services-maps' model classes (LatLng, CameraPosition), which come with the stand-in map:
// the real map renders through the Google Play services app, absent under Robolectric.
package com.google.android.gms.maps.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f

        fun target(location: LatLng) = apply { target = location }

        fun zoom(zoom: Float) = apply { this.zoom = zoom }

        fun build() = CameraPosition(target, zoom)
    }
}
