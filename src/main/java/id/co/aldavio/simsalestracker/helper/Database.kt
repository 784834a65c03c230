/*
 * Opens the app's SQLite database with the shared name and version and creates the notification
 * table when the file is first created. Version upgrades do nothing.
 */
package id.co.aldavio.simsalestracker.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Database(private val context: Context) :
    SQLiteOpenHelper(context, Constant.DATABASE_NAME, null, Constant.DATABASE_VERSION) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(Constant.SQL_CREATE_NOTIFICATION_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}
}
