package id.co.aldavio.simsalestracker.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import id.co.aldavio.simsalestracker.NotificationsActivity
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.Notification
import org.joda.time.format.DateTimeFormat

/**
 * Stores each pushed message as a received notification and tells MainActivity through a local
 * broadcast; while MainActivity is not in front, a system notification is posted as well, and a
 * tap on it opens NotificationsActivity.
 * The message data carries "title", "message", "type" (Notification.TYPE_*) and optionally
 * "date_time" ("yyyy-MM-dd HH:mm:ss"; the receipt time otherwise).
 */
class FirebaseMessageService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = Notification()
        // A null id lets SQLite assign the next row id.
        notification.id = null
        notification.title = message.data.getValue("title")
        notification.message = message.data.getValue("message")
        notification.type = message.data.getValue("type").toInt()
        message.data["date_time"]?.let {
            notification.dateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(it)
        }
        notification.status = Notification.STATUS_RECEIVED
        notification.save(this)

        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(BROADCAST_RESULT))

        if (!Notification.isReceiverRegistered(this)) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification.title)
                .setContentText(notification.message)
                .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, NotificationsActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
            manager.notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }

    companion object {
        const val BROADCAST_RESULT = "id.co.aldavio.simsalestracker.NOTIFICATION_RECEIVED"
        private const val CHANNEL_ID = "notifications"
    }
}
