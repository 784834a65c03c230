/*
 * Holds thirteen on/off job settings as the strings "1" and "0", each defaulting to "0". Gson
 * fills them from the snake_case keys in the SerializedName annotations. savePref copies every
 * setting into the app's shared preferences file named by Constant.PREF_NAMES, each under its own
 * camelCase key, and loadPref copies them back into an instance. A caller therefore parses and
 * saves once, then loads later. Loading before any save yields all "0".
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context

import com.google.gson.annotations.SerializedName

import id.co.aldavio.simsalestracker.helper.Constant

/**
 * Gson builds instances through this no-argument constructor, so a setting absent from the JSON
 * keeps its "0" initializer.
 */
class JobConfiguration {
    /**
     * The attendance flags form a grid: store or office, in or out, and geolocation or picture.
     * That gives eight fields, from here to attendanceOfficeOutPicture.
     */
    @SerializedName("attendance_store_in_geolocation")
    var attendanceStoreInGeolocation = CONFIG_NO

    @SerializedName("attendance_store_in_picture")
    var attendanceStoreInPicture = CONFIG_NO

    @SerializedName("attendance_store_out_geolocation")
    var attendanceStoreOutGeolocation = CONFIG_NO

    @SerializedName("attendance_store_out_picture")
    var attendanceStoreOutPicture = CONFIG_NO

    @SerializedName("attendance_office_in_geolocation")
    var attendanceOfficeInGeolocation = CONFIG_NO

    @SerializedName("attendance_office_in_picture")
    var attendanceOfficeInPicture = CONFIG_NO

    @SerializedName("attendance_office_out_geolocation")
    var attendanceOfficeOutGeolocation = CONFIG_NO

    @SerializedName("attendance_office_out_picture")
    var attendanceOfficeOutPicture = CONFIG_NO

    /**
     * These two exist only for office attendance in and out; the store side has no counterpart.
     */
    @SerializedName("attendance_office_in_everywhere")
    var attendanceOfficeInEverywhere = CONFIG_NO

    @SerializedName("attendance_office_out_everywhere")
    var attendanceOfficeOutEverywhere = CONFIG_NO

    /**
     * Values are strings, so readers compare them with CONFIG_YES. savePref and loadPref pass any
     * string other than "1" or "0" through unchanged.
     */
    @SerializedName("assignment_by_spv")
    var assignmentBySpv = CONFIG_NO

    @SerializedName("assignment_by_spv_approval")
    var assignmentBySpvApproval = CONFIG_NO

    @SerializedName("assignment_by_sales")
    var assignmentBySales = CONFIG_NO

    /**
     * Writes all thirteen settings through one editor, so they are stored together. The keys are
     * the *_PREF constants, not the JSON names, so the stored form does not depend on the server's
     * field names.
     */
    fun savePref(context: Context) {
        val editor = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE).edit()
        editor.putString(ATTENDANCE_STORE_IN_GEOLOCATION_PREF, attendanceStoreInGeolocation)
        editor.putString(ATTENDANCE_STORE_IN_PICTURE_PREF, attendanceStoreInPicture)
        editor.putString(ATTENDANCE_STORE_OUT_GEOLOCATION_PREF, attendanceStoreOutGeolocation)
        editor.putString(ATTENDANCE_STORE_OUT_PICTURE_PREF, attendanceStoreOutPicture)
        editor.putString(ATTENDANCE_OFFICE_IN_GEOLOCATION_PREF, attendanceOfficeInGeolocation)
        editor.putString(ATTENDANCE_OFFICE_IN_PICTURE_PREF, attendanceOfficeInPicture)
        editor.putString(ATTENDANCE_OFFICE_OUT_GEOLOCATION_PREF, attendanceOfficeOutGeolocation)
        editor.putString(ATTENDANCE_OFFICE_OUT_PICTURE_PREF, attendanceOfficeOutPicture)
        editor.putString(ATTENDANCE_OFFICE_IN_EVERYWHERE_PREF, attendanceOfficeInEverywhere)
        editor.putString(ATTENDANCE_OFFICE_OUT_EVERYWHERE_PREF, attendanceOfficeOutEverywhere)
        editor.putString(ASSIGNMENT_BY_SPV_PREF, assignmentBySpv)
        editor.putString(ASSIGNMENT_BY_SPV_APPROVAL_PREF, assignmentBySpvApproval)
        editor.putString(ASSIGNMENT_BY_SALES_PREF, assignmentBySales)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A loadPref right after this, in the same process, already sees the new values.
        editor.apply()
    }

    /**
     * Overwrites every field, including any just set from JSON, with the stored values. A key that
     * was never saved falls back to CONFIG_NO.
     */
    fun loadPref(context: Context) {
        val pref = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
        // The !! relies on getString returning the non-null default CONFIG_NO when the key is
        // absent.
        attendanceStoreInGeolocation = pref.getString(ATTENDANCE_STORE_IN_GEOLOCATION_PREF, CONFIG_NO)!!
        attendanceStoreInPicture = pref.getString(ATTENDANCE_STORE_IN_PICTURE_PREF, CONFIG_NO)!!
        attendanceStoreOutGeolocation = pref.getString(ATTENDANCE_STORE_OUT_GEOLOCATION_PREF, CONFIG_NO)!!
        attendanceStoreOutPicture = pref.getString(ATTENDANCE_STORE_OUT_PICTURE_PREF, CONFIG_NO)!!
        attendanceOfficeInGeolocation = pref.getString(ATTENDANCE_OFFICE_IN_GEOLOCATION_PREF, CONFIG_NO)!!
        attendanceOfficeInPicture = pref.getString(ATTENDANCE_OFFICE_IN_PICTURE_PREF, CONFIG_NO)!!
        attendanceOfficeOutGeolocation = pref.getString(ATTENDANCE_OFFICE_OUT_GEOLOCATION_PREF, CONFIG_NO)!!
        attendanceOfficeOutPicture = pref.getString(ATTENDANCE_OFFICE_OUT_PICTURE_PREF, CONFIG_NO)!!
        attendanceOfficeInEverywhere = pref.getString(ATTENDANCE_OFFICE_IN_EVERYWHERE_PREF, CONFIG_NO)!!
        attendanceOfficeOutEverywhere = pref.getString(ATTENDANCE_OFFICE_OUT_EVERYWHERE_PREF, CONFIG_NO)!!
        assignmentBySpv = pref.getString(ASSIGNMENT_BY_SPV_PREF, CONFIG_NO)!!
        assignmentBySpvApproval = pref.getString(ASSIGNMENT_BY_SPV_APPROVAL_PREF, CONFIG_NO)!!
        assignmentBySales = pref.getString(ASSIGNMENT_BY_SALES_PREF, CONFIG_NO)!!
    }

    /**
     * These keys share one preferences file with other settings, such as Notification's receiver
     * flag, so a new key must not reuse an existing name.
     */
    companion object {
        const val CONFIG_YES = "1"
        const val CONFIG_NO = "0"
        const val ATTENDANCE_STORE_IN_GEOLOCATION_PREF = "attendanceStoreInGeolocationPref"
        const val ATTENDANCE_STORE_IN_PICTURE_PREF = "attendanceStoreInPicturePref"
        /**
         * This key is spelled "GeoLocation", unlike the others. Changing any key string strands
         * values saved under the old one, and loadPref would then read them as "0".
         */
        const val ATTENDANCE_STORE_OUT_GEOLOCATION_PREF = "attendanceStoreOutGeoLocationPref"
        const val ATTENDANCE_STORE_OUT_PICTURE_PREF = "attendanceStoreOutPicturePref"
        const val ATTENDANCE_OFFICE_IN_GEOLOCATION_PREF = "attendanceOfficeInGeolocationPref"
        const val ATTENDANCE_OFFICE_IN_PICTURE_PREF = "attendanceOfficeInPicturePref"
        const val ATTENDANCE_OFFICE_OUT_GEOLOCATION_PREF = "attendanceOfficeOutGeolocationPref"
        const val ATTENDANCE_OFFICE_OUT_PICTURE_PREF = "attendanceOfficeOutPicturePref"
        const val ATTENDANCE_OFFICE_IN_EVERYWHERE_PREF = "attendanceOfficeInEverywherePref"
        const val ATTENDANCE_OFFICE_OUT_EVERYWHERE_PREF = "attendanceOfficeOutEverywherePref"
        const val ASSIGNMENT_BY_SPV_PREF = "assignmentBySpvPref"
        const val ASSIGNMENT_BY_SPV_APPROVAL_PREF = "assignmentBySpvApprovalPref"
        const val ASSIGNMENT_BY_SALES_PREF = "assignmentBySalesPref"
    }
}
