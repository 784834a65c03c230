package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import apistub.ApiServer
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.Constant
import id.co.aldavio.simsalestracker.model.singleton.User
import com.squareup.picasso.PicassoProvider
import fi.iki.elonen.NanoHTTPD
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * Sets the device up as a field salesman's phone would be (phone id, permissions allowed, a GPS fix),
 * does the host's part for the manifest's content providers, and points the app at the server stand-in.
 */
object Phone {
    const val IMEI = "490154203237518"

    val server: ApiServer by lazy {
        ApiServer(0).apply {
            start()
            System.setProperty("simsalestracker.baseUrl", "http://127.0.0.1:$listeningPort/api/v1/")
        }
    }

    fun setUp(latitude: Double = -6.2, longitude: Double = 106.8): Application {
        // as on a phone, where Retrofit hands its answers to the main thread
        System.setProperty("java.vm.name", "Dalvik")
        server.reset()
        // external storage as on a phone, where the public Pictures folder lies in it (FileProvider refuses
        // Robolectric's apart), at one place for the whole run, as FileProvider keeps its roots for the process
        val storage = File("target/phone-storage").absoluteFile.toPath()
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setImei(IMEI)
        telephony.setDeviceId(IMEI)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
        })
        Robolectric.setupContentProvider(PicassoProvider::class.java, "id.co.aldavio.simsalestracker.com.squareup.picasso")
        return app
    }

    /** Logs in through the app's own User.login, as LoginActivity does, and waits for the answer. */
    fun logIn(username: String = "sales1", password: String = "rahasia", code: String = "SIM01") {
        val app = RuntimeEnvironment.getApplication()
        var done = false
        User.setIMEI(app, Constant.getIMEI(app))
        User.login(app, username, password, code, User.getIMEI(app), object : User.OnLoginListener {
            override fun onSuccess() { done = true }
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        })
        waitUntil { done }
    }

    /**
     * Runs the main looper, moving its clock on, until [done] holds: the server's answers arrive from OkHttp's
     * threads, and Picasso hands its decoded pictures over in 200 ms batches.
     */
    fun waitUntil(timeoutMillis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs [block] with the app pointed at a gateway that answers every call with its own HTML error page. */
    fun behindFailingGateway(block: () -> Unit) {
        val gateway = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession) = newFixedLengthResponse(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                NanoHTTPD.MIME_HTML, "<html><body><h1>503 Service Unavailable</h1></body></html>")
        }
        gateway.start()
        val serverUrl = System.getProperty("simsalestracker.baseUrl")
        pointAppAt("http://127.0.0.1:${gateway.listeningPort}/api/v1/")
        try { block() } finally { pointAppAt(serverUrl); gateway.stop() }
    }

    /** Sets the app's server address, and has it build its client anew, as a new start of the app would. */
    private fun pointAppAt(baseUrl: String) {
        System.setProperty("simsalestracker.baseUrl", baseUrl)
        APIClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(null, null)
    }

    /** Waits until no call is under way and every answer has reached the screen. */
    fun settle() {
        val client = APIClient.getClient()!!.callFactory() as OkHttpClient
        waitUntil { client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
    }

    /** A list's row at [position], scrolled to and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Answers the camera screen as a phone would: a small JPEG where "imageUri" says, then RESULT_OK. */
    fun takePhoto(activity: Activity) {
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component!!.className)
        val file = File(Uri.parse(camera.intent.getStringExtra("imageUri")).path!!)
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    /** Types into a field that keeps the focus; the screen learns of it as it does on a phone. */
    fun typeInFocus(activity: Activity, field: EditText, text: String) {
        field.requestFocus()
        shadowOf(activity).setCurrentFocus(field)
        field.setText(text)
    }

    /** Types each text faster than the server answers, then sends the last with the search key. */
    fun searchQuickly(field: EditText, vararg texts: String) {
        synchronized(server) {
            for (text in texts) field.setText(text)
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
    }

    /** What the screen shows: each visible view with an id or a text, one a line. */
    fun screen(activity: Activity): String {
        val lines = ArrayList<String>()
        fun walk(view: View, depth: Int) {
            if (view.visibility != View.VISIBLE) return
            val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val text = (view as? TextView)?.let { (it.text?.toString() ?: "").ifEmpty { it.hint?.let { hint -> "($hint)" } ?: "" } }
            if (id != null || !text.isNullOrEmpty()) lines.add("  ".repeat(depth) + "${view.javaClass.simpleName} ${id ?: ""} ${text ?: ""}".trimEnd())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
        return lines.joinToString("\n")
    }
}
