/*
 * Reads pages of locally stored notifications from the SQLite notification table and wipes that
 * table. load runs synchronously on the caller's thread. It queries one page, turns each cursor
 * row into a Notification, closes the cursor and database, and then calls onSuccess; it never
 * calls onError. delete opens its own writable database and removes every row.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import id.co.aldavio.simsalestracker.helper.Database
import id.co.aldavio.simsalestracker.model.singleton.Notification
import org.joda.time.format.DateTimeFormat

class Notifications {

    interface OnLoadListener{

        fun onSuccess(notifications: ArrayList<Notification>)

        fun onError(statusCode: Int, message: String)

    }

    companion object {

        @JvmStatic
        fun load(context: Context, offset: Int, listener: OnLoadListener){
            val notifDb = Database(context)
            val sqlLite = notifDb.readableDatabase
            // The limit string is "offset,count". With offset 20, the 20 highest ids are skipped
            // and the next PAGE_SIZE rows come back, newest id first. The empty selection adds no
            // filter.
            val cursor = sqlLite.query("notification", arrayOf("id", "title", "message", "type", "date_time", "status"), "", null, null, null, "id DESC", "$offset,${Notification.PAGE_SIZE}")

            val notifications = ArrayList<Notification>()
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast){
                    val notification = Notification()
                    notification.id = cursor.getInt(cursor.getColumnIndex("id"))
                    notification.title = cursor.getString(cursor.getColumnIndex("title"))
                    notification.message = cursor.getString(cursor.getColumnIndex("message"))
                    notification.type = cursor.getInt(cursor.getColumnIndex("type"))
                    // A stored date_time that does not match yyyy/MM/dd HH:mm:ss makes
                    // parseDateTime throw, and load then ends without reaching the listener.
                    notification.dateTime = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").parseDateTime(cursor.getString(cursor.getColumnIndex("date_time")))
                    notification.status = cursor.getInt(cursor.getColumnIndex("status"))

                    notifications.add(notification)
                    cursor.moveToNext()
                }
            }

            cursor.close()
            sqlLite.close()
            listener.onSuccess(notifications)
        }

        @JvmStatic
        fun delete(context: Context){
            val notifDB = Database(context)
            val sqLite = notifDB.writableDatabase
            // An empty where clause adds no filter, so every stored notification is removed.
            sqLite.delete("notification", "", null)
            sqLite.close()
        }

    }

}
