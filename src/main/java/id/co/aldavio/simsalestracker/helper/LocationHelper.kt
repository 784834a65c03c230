/*
 * Keeps the last known coordinates and a location-available flag in the app's shared preferences,
 * and checks whether a fix came from a mock provider. Setters use apply, so writes finish
 * asynchronously. Getters fall back to the fixed default coordinates and to false.
 */
package id.co.aldavio.simsalestracker.helper

import android.content.Context
import android.location.Location
import android.os.Build
import android.provider.Settings

class LocationHelper {
    companion object {
        private var LATITUDE_PREF = "latitude"
        private var LONGITUDE_PREF = "longitude"
        private var DEFAULT_LATITUDE = -6.175110
        private var DEFAULT_LONGITUDE = 106.865039
        private var CAN_GET_LOCATION = "canGetLocation"

        @JvmStatic
        fun canGetLocation(context: Context) : Boolean {
            return context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE).getBoolean(CAN_GET_LOCATION, false)
        }

        @JvmStatic
        fun getLatitude(context: Context) : Double {
            // Coordinates are stored as Float, so a value such as -6.175110 comes back as the
            // nearest float widened to Double, not the exact original.
            return context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE).getFloat(LATITUDE_PREF, DEFAULT_LATITUDE.toFloat()).toDouble()
        }

        @JvmStatic
        fun getLongitude(context: Context) : Double {
            return context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE).getFloat(LONGITUDE_PREF, DEFAULT_LONGITUDE.toFloat()).toDouble()
        }

        @JvmStatic
        fun setCanGetLocation(context: Context, canGetLocation: Boolean) {
            val editor = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE).edit()
            editor.putBoolean(CAN_GET_LOCATION, canGetLocation)
            editor.apply()
        }

        @JvmStatic
        fun setLocation(context: Context, latitude: Double, longitude: Double) {
            val editor = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE).edit()

            editor.putFloat(LATITUDE_PREF, latitude.toFloat())
            editor.putFloat(LONGITUDE_PREF, longitude.toFloat())
            editor.apply()
        }

        /**
         * API 18 and later ask the Location itself. Older versions read the system allow-mock
         * setting and treat any value other than "0", including null, as mock. If that read
         * throws, the default "0" stays and the result is false.
         */
        fun isMockLocationOn(location: Location, context: Context) : Boolean {
            return if (Build.VERSION.SDK_INT >= 18) location.isFromMockProvider
            else {
                var isMock = "0"
                try {
                    isMock = Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                isMock != "0"
            }
        }
    }
}
