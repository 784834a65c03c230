// Stand-in for play-services-base (GoogleApiClient, Api): the real client binds to the Google Play services app,
// absent under Robolectric, so it would never connect; this one connects at once.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle

class Api

class GoogleApiClient private constructor(private val callbacks: List<ConnectionCallbacks>) {
    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)

        fun onConnectionSuspended(cause: Int)
    }

    fun connect() = callbacks.forEach { it.onConnected(null) }

    fun disconnect() = Unit

    class Builder(context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()

        fun addConnectionCallbacks(listener: ConnectionCallbacks) = apply { callbacks.add(listener) }

        fun addApi(api: Api) = this

        fun build() = GoogleApiClient(callbacks)
    }
}
