/*
 * Keeps the signed-in user's session in shared preferences and wraps the account calls to the
 * server. Instances are filled by Gson from server JSON, and the companion object holds static
 * helpers for Java callers. Login validates input, calls the server, then writes the id, token,
 * npo, username, avatar URL and logged-in flag; later calls read the token and IMEI back from
 * those preferences and send them with each request. Each network helper enqueues a Retrofit call
 * and reports back through its own listener interface with an HTTP status or 400 and a message.
 * Logout clears all preferences, deletes the Firebase instance id off the main thread and returns
 * to the login screen.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.support.v4.content.FileProvider
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.annotations.SerializedName

import id.co.aldavio.simsalestracker.LoginActivity
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.helper.Constant
import id.co.aldavio.simsalestracker.model.collection.Notifications

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Plain data holder mapped by the SerializedName keys; login, avatar upload and profile fetch all
 * parse their response bodies into it.
 */
class User {
    /**
     * Stays 0 when the JSON has no "id"; login saves whatever value arrives under ID_PREF.
     */
    @SerializedName("id")
    var id: Int = 0

    /**
     * Session token from the login response; it is persisted and sent back with every later
     * request instead of the username and password.
     */
    @SerializedName("token")
    var token = ""

    @SerializedName("npo")
    var npo = ""

    @SerializedName("username")
    var username = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("parent_name")
    var parentName = ""

    @SerializedName("parent_level_name")
    var parentLevelName = ""

    @SerializedName("company")
    var company = ""

    @SerializedName("branch")
    var branch = ""

    @SerializedName("level")
    var level = ""

    @SerializedName("job")
    var job = ""

    @SerializedName("avatar_url")
    var avatarUrl = ""

    /**
     * Each listener's onError takes an HTTP status, or 400 for local validation and transport
     * failures, together with a message for display.
     */
    interface OnLoginListener {
        fun onSuccess()
        fun onError(statusCode: Int, message: String)
    }

    interface OnUploadAvatarListener {
        fun onSuccess()
        fun onError(statusCode: Int, message: String)
    }

    interface OnFetchProfileListener {
        fun onSuccess(user: User)
        fun onError(statusCode: Int, message: String)
    }

    interface OnRegisterFirebaseTokenListener {
        fun onSuccess(token: String)
        fun onError(statusCode: Int, message: String)
    }

    interface OnChangePasswordListener {
        fun onSuccess()
        fun onError(statusCode: Int, message: String)
    }

    /**
     * All keys live in one preferences file named by Constant.PREF_NAMES, so the clear in logout
     * wipes every key, the IMEI included.
     */
    companion object {
        private const val IMEI_PREF = "imeiPref"
        private const val ID_PREF = "idPref"
        private const val TOKEN_PREF = "loginToken"
        private const val IS_LOGGED_IN_PREF = "isloggedin"
        private const val NPO_PREF = "npoPref"
        private const val USERNAME_PREF = "usernamePref"
        private const val AVATAR_URL_PREF = "avatarUrlPref"
        const val AVATAR_DIMENSION_WIDTH = 200
        const val AVATAR_DIMENSION_HEIGHT = 200

        /**
         * True only after a successful login has written the flag; once logout clears the file,
         * the missing key falls back to false.
         */
        @JvmStatic fun checkLogin(context: Context): Boolean {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            return pref.getBoolean(IS_LOGGED_IN_PREF, false)
        }

        /**
         * Returns 0 when no login has been stored yet, matching the default of the id field.
         */
        @JvmStatic fun getId(context: Context): Int {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            return pref.getInt(ID_PREF, 0)
        }

        /**
         * An empty string means no session; profile, password change and token registration still
         * send it as it is.
         */
        @JvmStatic fun getToken(context: Context): String {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            return pref.getString(TOKEN_PREF, "")
        }

        @JvmStatic fun getNpo(context: Context): String {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            return pref.getString(NPO_PREF, "")
        }

        @JvmStatic fun getUsername(context: Context): String {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            return pref.getString(USERNAME_PREF, "")
        }

        @JvmStatic fun getAvatarUrl(context: Context): String {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            return pref.getString(AVATAR_URL_PREF, "")
        }

        /**
         * Filled only through setIMEI; login takes its IMEI as a parameter and does not store it.
         */
        @JvmStatic fun getIMEI(context: Context): String {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            return pref.getString(IMEI_PREF, "")
        }

        /**
         * apply writes asynchronously, but a getIMEI call right after still sees the new value
         * through the in-memory preferences.
         */
        @JvmStatic fun setIMEI(context: Context, imei: String) {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString(IMEI_PREF, imei)
            editor.apply()
        }

        /**
         * Checks run in order username, password, code, so empty username and password report only
         * "Username is required"; no request is made unless all three are non-empty, and the IMEI
         * is passed through unchecked.
         */
        @JvmStatic fun login(context: Context, username: String, password: String, code: String, imei: String, listener: OnLoginListener) {
            if (username == "") {
                listener.onError(400, "Username is required")
                return
            }
            if (password == "") {
                listener.onError(400, "Password is required")
                return
            }
            if (code == "") {
                listener.onError(400, "Code is required")
                return
            }

            // getClient can return null, and the !! turns that into a NullPointerException thrown
            // from the caller's thread.
            val apiClient = APIClient.getClient()
            val apiService = apiClient!!.create(APIService::class.java)


            val call = apiService.login(username, password, code, imei)
            // Retrofit on Android runs these callbacks on the main thread, so listeners may touch
            // views directly.
            call.enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>?, response: Response<User>) {
                    if (response.isSuccessful) {
                        val user = response.body()!!
                        val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
                        val editor = pref.edit()
                        // All session keys go into one editor and one apply, so a reader never
                        // sees a new token next to an old id; the logged-in flag is set only on
                        // this path.
                        editor.putInt(ID_PREF, user.id)
                        editor.putString(TOKEN_PREF, user.token)
                        editor.putString(NPO_PREF, user.npo)
                        editor.putString(USERNAME_PREF, user.username)
                        editor.putBoolean(IS_LOGGED_IN_PREF, true)
                        editor.putString(AVATAR_URL_PREF, user.avatarUrl)
                        editor.apply()


                        listener.onSuccess()
                    } else {
                        // A 401 with body {"message":"Wrong password"} reaches the listener as
                        // (401, "Wrong password"); a body that is not JSON or lacks "message"
                        // throws inside the try and becomes (401, "Login Failed").
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                val errorJson = JSONObject(errorBody.string())
                                listener.onError(response.code(), errorJson.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Login Failed")
                            }

                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                // Transport failures such as no network or a timeout have no HTTP status, so they
                // are reported as 400 with the exception's message.
                override fun onFailure(call: Call<User>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }

        /**
         * Preferences are cleared first so checkLogin already returns false when the login screen
         * opens.
         */
        @JvmStatic fun logout(context: Context) {
            val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
            val editor = pref.edit()
            editor.clear()
            editor.apply()

            // deleteInstanceId blocks on network I/O and cannot run on the main thread, hence the
            // background task; logout does not wait for it to finish.
            FirebaseLogoutTask().execute()
            Notifications.delete(context)

            // CLEAR_TOP removes any activities above an existing LoginActivity in the task, and
            // NEW_TASK lets the start go through outside an activity task.
            val loginIntent = Intent(context, LoginActivity::class.java)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(loginIntent)
            (context as Activity).finish()
        }

        /**
         * Sends the token, IMEI and image as a multipart request; the image file is read from the
         * Uri's path component, so the Uri must name a local file path.
         */
        @JvmStatic fun uploadAvatar(context: Context, avatarUri: Uri, listener: OnUploadAvatarListener) {

            // Token and IMEI go as text/plain form parts because a multipart endpoint cannot mix
            // in ordinary form fields.
            val token = RequestBody.create(MediaType.parse("text/plain"), getToken(context))
            val imei = RequestBody.create(MediaType.parse("text/plain"), getIMEI(context))

            // Create a file object using file path
            val file = File(avatarUri.path)
            // Create a request body with the file and multipart media type
            val fileRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            // Create MultipartBody.Part using file request-body,file name and part name
            val avatar = MultipartBody.Part.createFormData("avatar", file.name, fileRequestBody)

            //Create a call instance for looking up Retrofit contract
            val apiClient = APIClient.getClient()
            // The service is created fresh on each call, the same way as in the other helpers.
            val apiService = apiClient!!.create(APIService::class.java)

            val call = apiService.uploadAvatar(token, imei, avatar)
            call.enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>?, response: Response<User>) {
                    // Only the avatar URL is stored again; the other session keys are left as
                    // login wrote them.
                    if (response.isSuccessful) {
                        val user = response.body()!!
                        val pref = context.getSharedPreferences(Constant.PREF_NAMES, MODE_PRIVATE)
                        val editor = pref.edit()
                        editor.putString(AVATAR_URL_PREF, user.avatarUrl)
                        editor.apply()
                        listener.onSuccess()
                    } else {
                        // Same error mapping as login, with "Upload Avatar Failed" when the error
                        // body cannot be read as JSON with "message".
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                val errorJson = JSONObject(errorBody.string())
                                listener.onError(response.code(), errorJson.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Upload Avatar Failed")
                            }

                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<User>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }

        /**
         * Fetches the current user with the stored token and IMEI and hands the parsed User to the
         * listener; nothing is written to preferences here.
         */
        @JvmStatic fun profile(context: Context, listener: OnFetchProfileListener) {

            val apiClient = APIClient.getClient()
            val apiService = apiClient!!.create(APIService::class.java)

            val call = apiService.getProfile(getToken(context), getIMEI(context))
            call.enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>?, response: Response<User>) {
                    if (response.isSuccessful) {
                        listener.onSuccess(response.body()!!)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            // An error body that is not JSON with a "message" field is reported as
                            // "Unknown error".
                            try {
                                val errorJson = JSONObject(errorBody.string())
                                listener.onError(response.code(), errorJson.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<User>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }

        /**
         * Sends a Firebase messaging token to the server under the current session; on success the
         * same token is passed back so the caller can act on it.
         */
        @JvmStatic fun registerFirebaseToken(context: Context, token: String, listener: OnRegisterFirebaseTokenListener) {
            val apiClient = APIClient.getClient()
            val apiService = apiClient!!.create(APIService::class.java)


            val call = apiService.registerFirebaseToken(getToken(context), getIMEI(context), token)
            call.enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                    if (response.isSuccessful) {
                        listener.onSuccess(token)
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                val errorJson = JSONObject(errorBody.string())
                                listener.onError(response.code(), errorJson.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Login Failed")
                            }

                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<Void>?, t: Throwable) {
                    // Uses toString, so the message includes the exception class name, unlike the
                    // other helpers, which use localizedMessage.
                    listener.onError(400, t.toString())
                }
            })
        }

        /**
         * The only local check is that the confirmation equals the new password; "abc" against
         * "abd" fails with 400 before any request, while empty passwords go to the server.
         */
        @JvmStatic fun changePassword(context: Context, oldPassword: String, newPassword: String, confirmPassword: String, listener: OnChangePasswordListener) {
            if (confirmPassword != newPassword) {
                listener.onError(400, "Konfirmasi password salah")
                return
            }

            val apiClient = APIClient.getClient()
            val apiService = apiClient!!.create(APIService::class.java)


            val call = apiService.changePassword(getToken(context), getIMEI(context), oldPassword, newPassword)
            call.enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                    if (response.isSuccessful) {
                        listener.onSuccess()
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            // An error body that is not JSON with a "message" field is reported as
                            // "Unknown error".
                            try {
                                val errorJson = JSONObject(errorBody.string())
                                listener.onError(response.code(), errorJson.getString("message"))
                            } catch (e: Exception) {
                                listener.onError(response.code(), "Unknown error")
                            }
                        } else {
                            listener.onError(response.code(), "Unknown error")
                        }
                    }
                }

                override fun onFailure(call: Call<Void>?, t: Throwable) {
                    listener.onError(400, t.localizedMessage ?: "Unknown error")
                }
            })
        }

        /**
         * Builds the target Uri for a camera photo in a named folder under public Pictures; it
         * returns null, after showing a toast, only when neither that folder nor the
         * data-directory fallback can be created.
         */
        @JvmStatic fun getPictureCameraFileUri(context: Context, isContent: Boolean): Uri? {
            var mediaDirectory = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), Constant.PICTURE_DIRECTORY_NAME)
            // mkdirs is attempted only when the folder is missing; an existing folder is used as
            // it is.
            if (!mediaDirectory.exists()) {
                if (!mediaDirectory.mkdirs()) {

                    mediaDirectory = File(Environment.getDataDirectory(), Constant.PICTURE_DIRECTORY_NAME)
                    if (!mediaDirectory.exists()) {
                        if (!mediaDirectory.mkdirs()) {
                            Toast.makeText(context, "SD Card not avaliable", Toast.LENGTH_LONG).show()
                            return null
                        }
                    }
                }
            }


            // Second-resolution timestamp, so two calls in the same second produce the same file
            // name and the second photo overwrites the first.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

            // return uri of the pictured image
            val imageFile = File(mediaDirectory.path + File.separator + timeStamp + ".jpg")
            return if (isContent)
                FileProvider.getUriForFile(context, "id.co.aldavio.simsalestracker.provider", imageFile)
            else
                Uri.fromFile(imageFile)
        }

        // Deletes the Firebase instance id off the main thread
        class FirebaseLogoutTask : AsyncTask<Void, Void, Void>() {

            /**
             * Runs on AsyncTask's worker thread, so the blocking Firebase call does not stall the
             * UI.
             */
            protected override fun doInBackground(vararg params: Void): Void? {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (e: IOException) {
                    // offline, or the instance id service failed: the stored login is cleared all the same
                }
                // Void has no instance, so null is the only possible result and onPostExecute has
                // nothing to use.
                return null
            }
        }
    }
}
