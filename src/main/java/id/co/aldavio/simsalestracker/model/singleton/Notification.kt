/*
 * Persists one notification per save call as a row in the "notification" table through the
 * Database helper, storing its timestamp as text. The companion keeps a shared-preferences flag
 * recording whether a receiver is registered. It also counts rows still marked STATUS_RECEIVED, so
 * a saved received notification adds to that count until its stored status becomes STATUS_READ.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import id.co.aldavio.simsalestracker.helper.Constant
import id.co.aldavio.simsalestracker.helper.Database

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class Notification {
    var id: Int? = 0
    var title: String = ""
    var message: String = ""
    var type: Int = 0
    var dateTime: DateTime = DateTime()
    var status: Int = 0

    /**
     * Inserts with CONFLICT_REPLACE: when the row breaks a uniqueness constraint of the table, the
     * old row is deleted and this one written, instead of the insert failing. The database is
     * opened and closed on every call.
     */
    fun save(context: Context) {
        val database = Database(context).writableDatabase
        val contentValues = ContentValues()
        contentValues.put(DB_ID, id)
        contentValues.put(DB_TITLE, title)
        contentValues.put(DB_MESSAGE, message)
        contentValues.put(DB_TYPE, type)
        // The pattern is fixed-width, zero-padded and 24-hour, with the year first, so stored
        // values sort chronologically as plain text.
        contentValues.put(DB_DATE_TIME, DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").print(dateTime))
        contentValues.put(DB_STATUS, status)
        database.insertWithOnConflict(DB_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
        database.close()
    }

    companion object {
        const val STATUS_RECEIVED = 1
        const val STATUS_READ = 2

        const val TYPE_ASSIGNMENT = 1
        const val TYPE_SURVEY = 2

        const val PAGE_SIZE = 10

        const val DB_TABLE_NAME = "notification"
        const val DB_ID = "id"
        const val DB_TITLE = "title"
        const val DB_MESSAGE = "message"
        const val DB_TYPE = "type"
        const val DB_DATE_TIME = "date_time"
        const val DB_STATUS = "status"

        private const val IS_RECEIVER_REGISTERED_PREF = "isreceiverregistered"

        /**
         * isReceiverRegistered returns false until this has stored true.
         */
        @JvmStatic
        fun setReceiverRegistered(context: Context, state: Boolean) {
            val editor = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE).edit()
            editor.putBoolean(IS_RECEIVER_REGISTERED_PREF, state)
            editor.apply()
        }

        @JvmStatic
        fun isReceiverRegistered(context: Context): Boolean {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
            return pref.getBoolean(IS_RECEIVER_REGISTERED_PREF, false)
        }

        // Number of notifications that have been received but not read yet
        @JvmStatic
        fun count(context: Context): Int {
            // Counts only rows whose status is "1", leaving out read rows and any other status.
            // queryNumEntries returns a Long, which is narrowed to Int here.
            val database = Database(context).readableDatabase
            return DatabaseUtils.queryNumEntries(database, DB_TABLE_NAME, "$DB_STATUS=?", arrayOf(STATUS_RECEIVED.toString())).toInt()
        }
    }
}
