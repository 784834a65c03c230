/*
 * Sends attendance, leave and overtime requests to the server and caches the statuses the server
 * returns on the device. Each companion `post` overload and the two status fetchers build an
 * `APIService` call and enqueue it; the call is sent either as plain parameters or as multipart
 * text parts plus an image file. The callbacks write the returned status into the
 * `Constant.PREF_NAMES` preferences under the three `*_PREF` keys, and only then notify the
 * listener. `getStatus`, `getOvertimeStatus` and `getCurrentStoreId` read those cached values back
 * synchronously. Until a status fetch or post has succeeded, they return their defaults.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context
import android.net.Uri
import com.google.gson.annotations.SerializedName
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.helper.Constant
import java.io.File
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gson fills these properties from the JSON body by their `SerializedName` keys. Every property
 * has a default, so Kotlin gives the class a no-argument constructor. A key missing from the
 * response leaves the default in place, such as 0 for the numbers or an empty string for the text
 * fields.
 */
class Attendance {
    @SerializedName("current_store_id")
    var currentStoreId: Int = 0

    /**
     * The value cached under `OFFICE_STATUS_PREF` or `OVERTIME_STATUS_PREF` by the callbacks
     * below, depending on which request returned it. `getStatus` and `getOvertimeStatus` use
     * `STATUS_NOT_LOGIN` as their fallback when nothing is cached.
     */
    @SerializedName("status")
    var status: Int = 0

    /**
     * Defaults to the moment the object was constructed, not to an empty or zero time. A response
     * without this key therefore carries the parse time.
     */
    @SerializedName("date_time")
    var dateTime: DateTime = DateTime()

    @SerializedName("start_time")
    var startTime: DateTime = DateTime()

    @SerializedName("end_time")
    var endTime: DateTime = DateTime()

    /**
     * `typeMap` turns a `TYPE_*` code into its display label.
     */
    @SerializedName("type")
    var type: Int = 0

    @SerializedName("description")
    var description: String = ""

    @SerializedName("late_description")
    var lateDescription: String = ""

    @SerializedName("reject_description")
    var rejectDescription: String = ""

    /**
     * `approveStatusMap` turns an `APPROVE_STATUS_*` code into its display label.
     */
    @SerializedName("approve_status")
    var approveStatus: Int = 0

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("latitude")
    var latitude: Double = 0.toDouble()

    @SerializedName("longitude")
    var longitude: Double = 0.toDouble()

    @SerializedName("address")
    var address: String = ""

    @SerializedName("image_url")
    var imageUrl: String = ""

    /**
     * Completion handler shared by every `post` overload except the overtime one. On success it
     * caches the returned status under `OFFICE_STATUS_PREF` and passes the same number to
     * `onSuccess`. On failure it passes an HTTP code and a message to `onError`. On Android,
     * Retrofit runs these methods on the main thread.
     */
    class AttendanceCallback(private val context: Context, private val listener: OnPostListener) :
        Callback<Attendance> {

        override fun onResponse(call: Call<Attendance>?, response: Response<Attendance>) {
            if (response.isSuccessful) {
                val data = response.body()

                val prefs = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
                // `apply` updates the in-memory preferences at once and writes to disk later. A
                // listener that calls `getStatus` inside `onSuccess` therefore already sees the
                // new value.
                val editor = prefs.edit()
                editor.putInt(Attendance.OFFICE_STATUS_PREF, data!!.status)
                editor.apply()

                // The status is stored before the listener is called, so code run from `onSuccess`
                // reads the fresh value rather than the previous one.
                listener.onSuccess(data.status)
            } else {
                val responseBody = response.errorBody()
                if (responseBody != null) {
                    // The error body can be read only once. If it is not JSON, or has no "message"
                    // key, the listener gets "Unknown error".
                    try {
                        val responseJSON = JSONObject(responseBody.string())
                        // `getString` throws when the JSON has no "message" key. That exception
                        // falls into the catch below together with any parse failure.
                        listener.onError(response.code(), responseJSON.getString("message"))
                    } catch (e: Exception) {
                        listener.onError(response.code(), "Unknown error")
                    }
                } else {
                    listener.onError(response.code(), "Unknown error")
                }
            }
        }

        /**
         * Reached when no HTTP response was obtained, for example on a network error, or when the
         * body could not be converted. The fixed code 400 means the listener cannot tell this
         * apart from a server 400 by the code alone; only the message differs.
         */
        override fun onFailure(call: Call<Attendance>?, t: Throwable) {
            listener.onError(400, t.toString())
        }
    }

    /**
     * Same handling as `AttendanceCallback`, but it caches the status under `OVERTIME_STATUS_PREF`
     * and leaves `OFFICE_STATUS_PREF` untouched. Only the overtime `post` overload uses it, so
     * overtime results never change what `getStatus` returns.
     */
    class AttendanceOvertimeCallback(private val context: Context, private val listener: OnPostListener) :
        Callback<Attendance> {

        override fun onResponse(call: Call<Attendance>?, response: Response<Attendance>) {
            if (response.isSuccessful) {
                val data = response.body()

                val prefs = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putInt(Attendance.OVERTIME_STATUS_PREF, data!!.status)
                editor.apply()

                listener.onSuccess(data.status)
            } else {
                val responseBody = response.errorBody()
                if (responseBody != null) {
                    try {
                        val responseJSON = JSONObject(responseBody.string())
                        listener.onError(response.code(), responseJSON.getString("message"))
                    } catch (e: Exception) {
                        listener.onError(response.code(), "Unknown error")
                    }
                } else {
                    listener.onError(response.code(), "Unknown error")
                }
            }
        }

        override fun onFailure(call: Call<Attendance>?, t: Throwable) {
            listener.onError(400, t.toString())
        }
    }

    companion object {
        /**
         * Server status codes cached by the callbacks. `STATUS_NOT_LOGIN` doubles as the fallback
         * value when nothing has been cached yet.
         */
        const val STATUS_NOT_LOGIN = 0
        const val STATUS_LOGIN = 1
        const val STATUS_LOGOUT = 2
        const val STATUS_ABSENCE = 3

        /**
         * Codes passed as `type` to the leave, absence and overtime overloads. They are also the
         * keys of `typeMap`, which pairs each with the label constant of the same stem below.
         */
        const val TYPE_CHECK_IN = 1
        const val TYPE_CHECK_OUT = 2
        const val TYPE_SICK = 3
        const val TYPE_LEAVE = 4
        const val TYPE_ABSENCE = 5
        const val TYPE_OFFICIAL_LEAVE = 6
        const val TYPE_OVERTIME = 7

        const val TYPE_CHECK_IN_STRING = "Check In"
        const val TYPE_CHECK_OUT_STRING = "Check Out"
        const val TYPE_SICK_STRING = "Sakit"
        const val TYPE_LEAVE_STRING = "OFF"
        const val TYPE_ABSENCE_STRING = "Absen"
        const val TYPE_OFFICIAL_LEAVE_STRING = "Cuti"
        const val TYPE_OVERTIME_STRING = "Lembur"

        /**
         * Codes for the `approveStatus` field, mapped to labels by `approveStatusMap`.
         */
        const val APPROVE_STATUS_PENDING = 0
        const val APPROVE_STATUS_APPROVE = 1
        const val APPROVE_STATUS_REJECT = 2

        const val APPROVE_STATUS_PENDING_STRING = "Pending"
        const val APPROVE_STATUS_APPROVE_STRING = "Disetujui"
        const val APPROVE_STATUS_REJECT_STRING = "Ditolak"

        /**
         * Values callers pass as `locationType` to `status` and most `post` overloads. They are
         * forwarded to the server unchanged.
         */
        const val LOCATION_TYPE_OFFICE = 1
        const val LOCATION_TYPE_STORE = 2

        const val PICTURE_DIMENSION_WIDTH = 500
        const val PICTURE_DIMENSION_HEIGHT = 500

        /**
         * All three keys live in the single preferences file named by `Constant.PREF_NAMES`. That
         * file is the only state these functions share between the network callbacks and the
         * synchronous getters.
         */
        const val OFFICE_STATUS_PREF = "officeAttendanceStatusPref"
        const val CURRENT_STORE_ID_PREF = "currentStoreIdPref"
        const val OVERTIME_STATUS_PREF = "overtimeAttendancePref"

        /**
         * Builds a new `HashMap` on every call, so a caller cannot alter what later calls return.
         * For example, `typeMap()[TYPE_SICK]` yields `TYPE_SICK_STRING`, while a code outside 1 to
         * 7, such as 0, yields null.
         */
        @JvmStatic
        fun typeMap(): Map<Int, String> {
            val map = HashMap<Int, String>()

            map[Attendance.TYPE_CHECK_IN] = Attendance.TYPE_CHECK_IN_STRING
            map[Attendance.TYPE_CHECK_OUT] = Attendance.TYPE_CHECK_OUT_STRING
            map[Attendance.TYPE_SICK] = Attendance.TYPE_SICK_STRING
            map[Attendance.TYPE_LEAVE] = Attendance.TYPE_LEAVE_STRING
            map[Attendance.TYPE_ABSENCE] = Attendance.TYPE_ABSENCE_STRING
            map[Attendance.TYPE_OFFICIAL_LEAVE] = Attendance.TYPE_OFFICIAL_LEAVE_STRING
            map[Attendance.TYPE_OVERTIME] = Attendance.TYPE_OVERTIME_STRING

            return map
        }

        /**
         * Also rebuilt on every call. For example, `approveStatusMap()[0]` gives the pending
         * label, and a code such as 3 gives null.
         */
        @JvmStatic
        fun approveStatusMap(): Map<Int, String> {
            val map = HashMap<Int, String>()

            map[Attendance.APPROVE_STATUS_PENDING] = Attendance.APPROVE_STATUS_PENDING_STRING
            map[Attendance.APPROVE_STATUS_APPROVE] = Attendance.APPROVE_STATUS_APPROVE_STRING
            map[Attendance.APPROVE_STATUS_REJECT] = Attendance.APPROVE_STATUS_REJECT_STRING

            return map
        }

        /**
         * Fetches the status for `locationType` and caches both `currentStoreId` and `status`. The
         * listener receives no values; callers read them afterwards through `getCurrentStoreId`
         * and `getStatus`.
         */
        @JvmStatic
        fun status(context: Context, locationType: Int, listener: OnStatusListener) {
            APIClient.getClient()!!.create(APIService::class.java).getAttendanceStatus(User.getToken(context), User.getIMEI(context), locationType).enqueue(object : Callback<Attendance> {
                override fun onResponse(call: Call<Attendance>?, response: Response<Attendance>) {
                    if (response.isSuccessful) {
                        val attendance = response.body()
                        val prefs = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
                        val editor = prefs.edit()
                        // Both keys go through one editor and one `apply`, so the store id and the
                        // office status are replaced together.
                        editor.putInt(Attendance.CURRENT_STORE_ID_PREF, attendance!!.currentStoreId)
                        editor.putInt(Attendance.OFFICE_STATUS_PREF, attendance.status)
                        editor.apply()

                        listener.onSuccess()
                    } else {
                        val responseBody = response.errorBody()
                        if (responseBody != null) {
                            try {
                                val responseJSON = JSONObject(responseBody.string())
                                listener.onError(response.code(), responseJSON.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<Attendance>?, t: Throwable) {
                    listener.onError(400, t.toString())
                }
            })
        }

        /**
         * Fetches the overtime status and caches only `OVERTIME_STATUS_PREF`. The office status
         * and store id are left as they were.
         */
        @JvmStatic
        fun overtimeStatus(context: Context, listener: OnStatusListener) {
            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .getAttendanceOvertimeStatus(User.getToken(context), User.getIMEI(context))
                    .enqueue(object : Callback<Attendance> {
                        override fun onResponse(call: Call<Attendance>?, response: Response<Attendance>) {
                            if (response.isSuccessful) {
                                val attendance = response.body()
                                val prefs = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
                                val editor = prefs.edit()
                                editor.putInt(Attendance.OVERTIME_STATUS_PREF, attendance!!.status)
                                editor.apply()

                                listener.onSuccess()
                            } else {
                                val responseBody = response.errorBody()
                                if (responseBody != null) {
                                    try {
                                        val responseJSON = JSONObject(responseBody.string())
                                        listener.onError(response.code(), responseJSON.getString("message"))
                                    } catch (e: Exception) {
                                        listener.onError(response.code(), "Unknown error")
                                    }
                                } else {
                                    listener.onError(response.code(), "Unknown error")
                                }
                            }
                        }

                        override fun onFailure(call: Call<Attendance>?, t: Throwable) {
                            listener.onError(400, t.toString())
                        }
                    })
        }

        /**
         * Reads the cache synchronously without contacting the server. It returns
         * `STATUS_NOT_LOGIN` (0) until `status` or an `AttendanceCallback` post has succeeded at
         * least once.
         */
        @JvmStatic
        fun getStatus(context: Context): Int {
            val prefs = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
            return prefs.getInt(Attendance.OFFICE_STATUS_PREF, Attendance.STATUS_NOT_LOGIN)
        }

        /**
         * Same as `getStatus`, but for the overtime key that `overtimeStatus` and the overtime
         * `post` overload write.
         */
        @JvmStatic
        fun getOvertimeStatus(context: Context): Int {
            val prefs = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
            return prefs.getInt(Attendance.OVERTIME_STATUS_PREF, Attendance.STATUS_NOT_LOGIN)
        }

        /**
         * Returns 0 both when `status` has never succeeded and when the server reported 0, because
         * 0 is also the field default; the two cases cannot be told apart here.
         */
        @JvmStatic
        fun getCurrentStoreId(context: Context): Int {
            val prefs = context.getSharedPreferences(Constant.PREF_NAMES, Context.MODE_PRIVATE)
            return prefs.getInt(Attendance.CURRENT_STORE_ID_PREF, 0)
        }

        /**
         * Simplest form of the overloaded `post` family. Kotlin picks an overload by parameter
         * types, and each forwards to the matching `postAttendance` overload of `APIService`.
         * Every overload except the overtime one completes through `AttendanceCallback`.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, listener: OnPostListener) {
            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(User.getToken(context), User.getIMEI(context), locationType, latitude, longitude)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Only `lateDescription` is checked; `description` may be empty and is sent as is.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, description: String, lateDescription: String, listener: OnPostListener) {
            // `isBlank` rejects both "" and whitespace-only text such as "  ". In that case the
            // listener gets `onError` synchronously, before any request, and the cached status is
            // not changed.
            if (lateDescription.isBlank()) {
                listener.onError(400, "Deskripsi diperlukan")
                return
            }
            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(User.getToken(context), User.getIMEI(context), locationType, latitude, longitude, description, lateDescription)
                    .enqueue(AttendanceCallback(context, listener))
        }

        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, everywhere: Boolean, listener: OnPostListener) {
            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(User.getToken(context), User.getIMEI(context), locationType, latitude, longitude, everywhere)
                    .enqueue(AttendanceCallback(context, listener))
        }

        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, everywhere: Boolean, description: String, lateDescription: String, listener: OnPostListener) {
            if (lateDescription.isBlank()) {
                listener.onError(400, "Deskripsi diperlukan")
                return
            }
            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(User.getToken(context), User.getIMEI(context), locationType, latitude, longitude, everywhere, description, lateDescription)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Multipart form of the plain coordinate post. Each scalar becomes its own text/plain
         * part, with numbers converted by `toString`. For example, latitude -6.2 is sent as
         * "-6.2", but 0.0001 becomes "1.0E-4" because `Double.toString` switches to exponent form
         * below 0.001.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, imageUri: Uri, listener: OnPostListener) {
            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())
            val latitudeRequest = RequestBody.create(MediaType.parse("text/plain"), latitude.toString())
            val longitudeRequest = RequestBody.create(MediaType.parse("text/plain"), longitude.toString())

            // The Uri's path is used directly as a filesystem path, so `imageUri` must be a file
            // Uri naming a readable file. A File-backed OkHttp body reads the file only when the
            // request is written, so the file must still exist after this method returns, until
            // the call runs.
            val imageFile = File(imageUri.path)
            val imageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            // The server receives the image under the form field "image", with the file's own name
            // as the uploaded filename.
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequest)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, latitudeRequest, longitudeRequest, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Same validation as the plain late-description overload, then the multipart build with
         * the image. The description parts are passed to `postAttendance` in the order shown,
         * after the coordinates.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, description: String, lateDescription: String, imageUri: Uri, listener: OnPostListener) {
            if (lateDescription.isBlank()) {
                listener.onError(400, "Deskripsi diperlukan")
                return
            }

            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())
            val latitudeRequest = RequestBody.create(MediaType.parse("text/plain"), latitude.toString())
            val longitudeRequest = RequestBody.create(MediaType.parse("text/plain"), longitude.toString())
            val descriptionRequest = RequestBody.create(MediaType.parse("text/plain"), description)
            val lateDescriptionRequest = RequestBody.create(MediaType.parse("text/plain"), lateDescription)

            // the same values sent again as extra parts
            val descriptionRequest2 = RequestBody.create(MediaType.parse("text/plain"), description)
            val lateDescriptionRequest2 = RequestBody.create(MediaType.parse("text/plain"), lateDescription)

            val imageFile = File(imageUri.path)
            val imageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequest)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, latitudeRequest, longitudeRequest, descriptionRequest, lateDescriptionRequest, descriptionRequest2, lateDescriptionRequest2, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Multipart variant carrying `everywhere` as text. `Boolean.toString` yields "true" or
         * "false", which is what the server receives in both parts.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, everywhere: Boolean, imageUri: Uri, listener: OnPostListener) {
            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())
            val latitudeRequest = RequestBody.create(MediaType.parse("text/plain"), latitude.toString())
            val longitudeRequest = RequestBody.create(MediaType.parse("text/plain"), longitude.toString())
            val everywhereRequest = RequestBody.create(MediaType.parse("text/plain"), everywhere.toString())

            // the same value sent again as an extra part
            val everywhereRequest2 = RequestBody.create(MediaType.parse("text/plain"), everywhere.toString())

            val imageFile = File(imageUri.path)
            val imageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequest)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, latitudeRequest, longitudeRequest, everywhereRequest, everywhereRequest2, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Combines the `everywhere`, description and image parts. The blank `lateDescription`
         * check runs before any request body is created, so a rejected call does not touch the
         * image file.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, latitude: Double, longitude: Double, everywhere: Boolean, description: String, lateDescription: String, imageUri: Uri, listener: OnPostListener) {
            if (lateDescription.isBlank()) {
                listener.onError(400, "Deskripsi diperlukan")
                return
            }

            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())
            val latitudeRequest = RequestBody.create(MediaType.parse("text/plain"), latitude.toString())
            val longitudeRequest = RequestBody.create(MediaType.parse("text/plain"), longitude.toString())
            val everywhereRequest = RequestBody.create(MediaType.parse("text/plain"), everywhere.toString())
            val descriptionRequest = RequestBody.create(MediaType.parse("text/plain"), description)
            val lateDescriptionRequest = RequestBody.create(MediaType.parse("text/plain"), lateDescription)

            // the same values sent again as extra parts
            val descriptionRequest2 = RequestBody.create(MediaType.parse("text/plain"), description)
            val lateDescriptionRequest2 = RequestBody.create(MediaType.parse("text/plain"), lateDescription)

            val imageFile = File(imageUri.path)
            val imageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequest)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, latitudeRequest, longitudeRequest, everywhereRequest, descriptionRequest, lateDescriptionRequest, descriptionRequest2, lateDescriptionRequest2, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Image-only variant with no coordinates. Only token, IMEI, location type and the image
         * are sent.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, imageUri: Uri, listener: OnPostListener) {
            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())

            val imageFile = File(imageUri.path)
            val imageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequest)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Image variant without coordinates that still needs a non-blank `lateDescription`. The
         * late description ends up in three parts of the request.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, description: String, lateDescription: String, imageUri: Uri, listener: OnPostListener) {
            if (lateDescription.isBlank()) {
                listener.onError(400, "Deskripsi diperlukan")
                return
            }

            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())
            val descriptionRequest = RequestBody.create(MediaType.parse("text/plain"), description)
            val lateDescriptionRequest = RequestBody.create(MediaType.parse("text/plain"), lateDescription)

            // the same values sent again as extra parts
            val descriptionRequest2 = RequestBody.create(MediaType.parse("text/plain"), description)
            val lateDescriptionRequest2 = RequestBody.create(MediaType.parse("text/plain"), lateDescription)
            val lateDescriptionRequest3 = RequestBody.create(MediaType.parse("text/plain"), lateDescription)

            val imageFile = File(imageUri.path)
            val imageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequest)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, descriptionRequest, lateDescriptionRequest, descriptionRequest2, lateDescriptionRequest2, lateDescriptionRequest3, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Plain-parameter variant that also names a store. `storeId` is sent as given and is not
         * checked against `getCurrentStoreId`.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, storeId: Int, latitude: Double, longitude: Double, listener: OnPostListener) {
            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(User.getToken(context), User.getIMEI(context), locationType, storeId, latitude, longitude)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Multipart counterpart of the store variant, without coordinates. `storeId` is sent as
         * its decimal string, so 12 becomes "12".
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, storeId: Int, imageUri: Uri, listener: OnPostListener) {
            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())
            val storeIdRequest = RequestBody.create(MediaType.parse("text/plain"), storeId.toString())

            val imageFile = File(imageUri.path)
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, requestFile)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, storeIdRequest, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Store variant with both coordinates and an image. All numbers go through `toString`, as
         * in the coordinate-only multipart overload.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, storeId: Int, latitude: Double, longitude: Double, imageUri: Uri, listener: OnPostListener) {
            val token = RequestBody.create(MediaType.parse("text/plain"), User.getToken(context))
            val IMEI = RequestBody.create(MediaType.parse("text/plain"), User.getIMEI(context))
            val locationTypeRequest = RequestBody.create(MediaType.parse("text/plain"), locationType.toString())
            val storeIdRequest = RequestBody.create(MediaType.parse("text/plain"), storeId.toString())
            val latitudeRequest = RequestBody.create(MediaType.parse("text/plain"), latitude.toString())
            val longitudeRequest = RequestBody.create(MediaType.parse("text/plain"), longitude.toString())

            val imageFile = File(imageUri.path)
            val imageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
            val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequest)

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(token, IMEI, locationTypeRequest, storeIdRequest, latitudeRequest, longitudeRequest, imagePart)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Here the required text is `description`, not `lateDescription`, and the error message
         * differs from the late overloads. A blank description stops the call before any network
         * work.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, type: Int, description: String, listener: OnPostListener) {
            if (description.isBlank()) {
                listener.onError(400, "Keterangan diperlukan")
                return
            }

            APIClient.getClient()!!
                    .create(APIService::class.java)
                    .postAttendance(User.getToken(context), User.getIMEI(context), locationType, type, description)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Range form for `type` codes sent with a date range. The start and end dates are not
         * compared, so an end before the start is forwarded as is.
         */
        @JvmStatic
        fun post(context: Context, locationType: Int, type: Int, description: String, startDate: DateTime, endDate: DateTime, listener: OnPostListener) {
            if (description.isBlank()) {
                listener.onError(400, "Keterangan cuti diperlukan")
                return
            }

            val service = APIClient.getClient()!!.create(APIService::class.java)

            // Only the calendar date is sent: the time of day is dropped. Joda prints each date in
            // that DateTime's own time zone, so a value near midnight in another zone can print as
            // a different day.
            val fmt = DateTimeFormat.forPattern("yyyy-MM-dd")
            val token = User.getToken(context)
            val IMEI = User.getIMEI(context)
            val startDateRequest = fmt.print(startDate)
            val endDateRequest = fmt.print(endDate)

            service.postAttendance(token, IMEI, locationType, type, description, startDateRequest, endDateRequest)
                    .enqueue(AttendanceCallback(context, listener))
        }

        /**
         * Overtime request. It takes no `locationType` and is the only overload completed by
         * `AttendanceOvertimeCallback`, so its result lands in `OVERTIME_STATUS_PREF`.
         */
        @JvmStatic
        fun post(context: Context, type: Int, description: String, startTime: DateTime, endTime: DateTime, listener: OnPostListener) {
            if (description.isBlank()) {
                listener.onError(400, "Keterangan lembur diperlukan")
                return
            }

            val service = APIClient.getClient()!!.create(APIService::class.java)

            // 24-hour clock with minutes only. A start at 18:05:59 is sent as "18:05", and the
            // date is dropped, so a range from 22:00 to 01:00 reaches the server as "22:00" and
            // "01:00" with no day attached.
            val fmt = DateTimeFormat.forPattern("HH:mm")
            val token = User.getToken(context)
            val IMEI = User.getIMEI(context)
            val startTimeRequest = fmt.print(startTime)
            val endTimeRequest = fmt.print(endTime)

            service.postAttendance(token, IMEI, type, description, startTimeRequest, endTimeRequest)
                    .enqueue(AttendanceOvertimeCallback(context, listener))
        }

        /**
         * Returns a new mutable list of three fixed labels on each call, so a caller may add to or
         * sort it without affecting later calls.
         */
        @JvmStatic
        fun getLateDescriptions(): ArrayList<String> {
            return arrayListOf("Keperluan Kantor", "Keperluan Keluarga", "Keperluan Pribadi")
        }
    }

    /**
     * Listener for every `post` overload. `onSuccess` receives the status that has just been
     * stored in preferences. `onError` receives the HTTP code, or 400 for a transport failure or a
     * failed input check made before sending.
     */
    interface OnPostListener {
        fun onSuccess(status: Int)

        fun onError(statusCode: Int, message: String)
    }

    /**
     * Listener for `status` and `overtimeStatus`. Success carries no data; read the cached values
     * through the getters once it fires.
     */
    interface OnStatusListener {
        fun onSuccess()

        fun onError(statusCode: Int, message: String)
    }
}
