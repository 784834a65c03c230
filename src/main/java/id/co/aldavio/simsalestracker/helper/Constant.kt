/*
 * Holds shared names for preferences, the SQLite database, the picture directory and the
 * notification table, plus a helper that derives a short device identifier from the phone's IMEI.
 */
package id.co.aldavio.simsalestracker.helper

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.math.BigInteger
import java.security.MessageDigest

class Constant {
    companion object {
        const val PREF_NAMES = "SIMPREF"
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "SIM.db"

        const val PICTURE_DIRECTORY_NAME = "SIM"

        const val SQL_CREATE_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS notification (" +
                "id INTEGER PRIMARY KEY," +
                "title TEXT," +
                "message TEXT," +
                "type INTEGER," +
                "date_time TEXT," +
                "status INTEGER );"

        @JvmStatic
        @SuppressLint("MissingPermission")
        fun getIMEI(context: Context): String {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val rawIMEI = if (Build.VERSION.SDK_INT >= 26) tm.imei else tm.deviceId
            // MD5-hashes the IMEI, with null replaced by an empty string, and prints the digest as
            // hex. Padding to 32 digits restores leading zeros that BigInteger drops, so the kept
            // 10-character uppercase prefix comes from a fixed-width string.
            return MessageDigest.getInstance("MD5")
                .digest(rawIMEI.orEmpty().toByteArray())
                .let { BigInteger(1, it).toString(16) }
                .padStart(32, '0').toUpperCase()
                .substring(0, 10)
        }
    }
}
