// Stand-in for firebase-iid: the real instance id gets its token from Google's push servers, absent under
// Robolectric. This one makes a random token once and keeps it in memory for the process, until deleteInstanceId.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    private var _token: String? = null

    val token: String?
        @Synchronized get() {
            if (_token == null) _token = UUID.randomUUID().toString()
            return _token
        }

    @Synchronized
    fun deleteInstanceId() {
        _token = null
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
