// Stand-in for firebase-messaging (FirebaseMessagingService, RemoteMessage): the real service is fed by Google's
// push servers, absent under Robolectric; here the start and tests hand a RemoteMessage to onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
