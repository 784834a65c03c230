/*
 * Robolectric tests that drive the account screens through the Phone helper and its test server,
 * Phone.server. JUnit runs Phone.setUp before every test. Most tests then log in through
 * Phone.logIn, build activities with Robolectric, and wait with Phone.waitUntil for asynchronous
 * answers before asserting. Messages arrive by calling FirebaseMessageService.onMessageReceived
 * directly through push. The service stores each message and then either updates MainActivity's
 * badge or posts a system notification. openHome returns the controller itself, so a test can
 * pause and resume the home screen to switch between those two delivery paths.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Notification
import id.co.aldavio.simsalestracker.model.singleton.User
import id.co.aldavio.simsalestracker.service.FirebaseMessageService
import java.io.File
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_notifications.*
import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.android.synthetic.main.model_notification.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 1 to 8: log in, home, change avatar, register push token, receive and read notifications, profile, change
 * password, log out; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * This is a getter, not a stored field, so each use returns the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts from whatever Phone.setUp prepares, because JUnit calls this before
        // each @Test.
        Phone.setUp()
    }

    @Test
    fun logIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.passwordET.setText("rahasia")
        login.codeET.setText("SIM01")
        // The username field is still empty, so the form rejects the click at once (no wait is
        // needed) and the login layout stays visible.
        login.loginButton.performClick()
        assertEquals("Username is required", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, login.loginLL.visibility)

        login.usernameET.setText("sales1")
        login.loginButton.performClick()
        // The login answer comes asynchronously. The activity finishing marks success, and only
        // then are the next started activity and the stored username checked.
        Phone.waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("sales1", User.getUsername(login))
    }

    @Test
    fun phoneWithoutIdIsRefusedByTheServer() {
        // Both identifiers the telephony shadow reports are cleared, so the login has no device id
        // to send. The test then waits for the refusal toast instead of checking it at once.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply { setImei(null); setDeviceId(null) }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.usernameET.setText("sales1")
        login.passwordET.setText("rahasia")
        login.codeET.setText("SIM01")
        login.loginButton.performClick()
        Phone.waitUntil { ShadowToast.getTextOfLatestToast() == "Perangkat tidak terdaftar" }
    }

    @Test
    fun gatewayErrorPagesReachTheScreens() {
        Phone.logIn()
        val screens = listOf(AttendanceActivity::class.java, ProfileActivity::class.java, AssignmentActivity::class.java,
            SelfAssignmentActivity::class.java, AddStoreActivity::class.java, StoreCategorySelectorActivity::class.java,
            CustomersActivity::class.java, CustomerStoresActivity::class.java, AddCustomerActivity::class.java,
            AddCustomerStoreActivity::class.java, SurveysActivity::class.java, SurveyStoresActivity::class.java,
            CompetitorTransactionsActivity::class.java, InventoryTransactionsActivity::class.java,
            InventoryTransactionActivity::class.java, OrderTransactionsActivity::class.java, OrderTransactionActivity::class.java,
            DocumentationTransactionsActivity::class.java, DocumentationTransactionActivity::class.java,
            DocumentationsActivity::class.java, OrderCustomersActivity::class.java, OrderCustomerActivity::class.java,
            OrderCustomerStoresActivity::class.java, OrderCustomerStoreActivity::class.java)
        Phone.behindFailingGateway {
            // each screen's first fetch (an existing entry's, where the screen has one) reports the page as an error
            val shown = screens.map { screen ->
                ShadowToast.reset()
                // runCatching turns a crash during setup into its exception text. That way one
                // broken screen appears as a line in the joined result instead of stopping the
                // loop over the remaining screens.
                screen.simpleName + ": " + runCatching {
                    // One intent serves every screen. Each id extra is 1, so any screen that opens
                    // an existing order, customer, store or documentation entry has one to fetch.
                    Robolectric.buildActivity(screen, Intent(app, screen).putExtra("orderTransactionId", 1).putExtra("orderCustomerId", 1)
                        .putExtra("orderCustomerStoreId", 1).putExtra("documentationTransactionId", 1)).setup()
                    // Lets the screen's first request come back before the latest toast is read.
                    Phone.settle()
                    ShadowToast.getTextOfLatestToast()
                }.getOrElse { it.toString() }
            }
            // Comparing two joined strings makes a failure show every screen's result at once. If
            // a screen showed no toast, the reset leaves null, and its line reads e.g.
            // "ProfileActivity: null".
            assertEquals(screens.map { it.simpleName + ": Unknown error" }.joinToString("\n"), shown.joinToString("\n"))
            // The password screen is checked on its own, still behind the failing gateway, because
            // it sends nothing until the form is submitted.
            val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
            screen.oldPasswordET.setText("rahasia")
            screen.newPasswordET.setText("rahasia2")
            screen.confirmPasswordET.setText("rahasia2")
            screen.submitButton.performClick()
            Phone.waitUntil { ShadowToast.getTextOfLatestToast() == "Unknown error" }
        }
    }

    @Test
    fun homeScreen() {
        Phone.logIn()
        val main = home()
        val header = main.header()
        // The header joins the username and its code with " / ".
        assertEquals("sales1 / NPO-0001", header.findViewById<TextView>(R.id.usernameTV).text.toString())
        assertEquals("Sales Motoris", header.findViewById<TextView>(R.id.jobTV).text.toString())
        // The avatar loads asynchronously. This user's current image is 8 pixels wide, unlike the
        // 200-pixel square that changeAvatar expects after an upload.
        Phone.waitUntil { (header.findViewById<ImageView>(R.id.avatarIV).drawable as BitmapDrawable).bitmap.width == 8 }
        // not checked in yet, and the job wants a photo and a location: Absensi, Cuti and Lembur only
        val grid = main.findViewById<RecyclerView>(R.id.mainRV)
        assertEquals(3, grid.adapter!!.itemCount)
        // In the same not-checked-in state, the drawer's assignment entry is hidden.
        assertFalse(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_assignment).isVisible)
        assertTrue(main.findViewById<TextView>(R.id.dateTV).text.matches(Regex("""\d\d \w+ \d{4}""")))
        assertTrue(main.findViewById<TextView>(R.id.timeTV).text.matches(Regex("""\d\d:\d\d""")))
        assertEquals(View.GONE, main.badge().visibility)
        // Position 0 is the first of the three tiles, and tapping it must start
        // AttendanceActivity.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(AttendanceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun receiveAndReadNotification() {
        Phone.logIn(username = "sales2")
        // Checking in first lets the assignment notification open AssignmentActivity. Compare
        // badgeCountsOnlyUnread, where sales1 has not checked in and is sent to AttendanceActivity
        // instead.
        checkIn()
        val home = openHome()
        val main = home.get()
        // With home in front, the service finds the receiver registered, so it only broadcasts and
        // posts no system notification. The badge then shows the unread count.
        push("Tugas baru", Notification.TYPE_ASSIGNMENT)
        Phone.waitUntil { main.badge().visibility == View.VISIBLE }
        assertEquals("1", main.badge().text.toString())

        main.findViewById<View>(R.id.notificationIV).performClick()
        val list = Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val row = list.row(0)
        assertEquals(listOf("Tugas baru", "Pesan Tugas baru"), listOf(row.titleTV.text.toString(), row.messageTV.text.toString()))
        assertEquals(Typeface.DEFAULT_BOLD, row.titleTV.typeface)
        // Opening the row marks it read and routes by its type, here TYPE_ASSIGNMENT to
        // AssignmentActivity. The re-read row 0 must then show its title in the normal face
        // instead of bold.
        row.performClick()
        assertEquals(AssignmentActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertEquals(Typeface.DEFAULT, list.row(0).titleTV.typeface)

        // Pausing and resuming makes MainActivity count again. It now finds no unread message, so
        // the badge is hidden.
        home.pause().resume()
        assertEquals(View.GONE, main.badge().visibility)

        // away from home the message shows as a system notification; a tap opens the list and removes it
        home.pause()
        push("Survei baru", Notification.TYPE_SURVEY)
        // single() also proves that only this message posted a system notification. The first one
        // arrived while home was in front.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(android.app.Notification.FLAG_AUTO_CANCEL, posted.flags and android.app.Notification.FLAG_AUTO_CANCEL)
        // Sending the content intent stands in for the tap. The activity it starts is read from
        // the application's shadow, since no activity launched it.
        posted.contentIntent.send()
        val tapped = Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Survei baru", tapped.row(0).titleTV.text.toString())
    }

    /** Messages that come while home is away show as system notifications; the badge counts those not read yet. */
    @Test
    fun badgeCountsOnlyUnread() {
        Phone.logIn()
        // Pausing home means the service finds no registered receiver, so each of the three pushes
        // posts its own system notification.
        val home = openHome().pause()
        for (i in 1..3) push("Survei $i", Notification.TYPE_SURVEY)
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        val list = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        // The list is newest first, so row 1 is "Survei 2".
        list.row(1).performClick()
        // sales1 has not checked in, and the job wants it first
        assertEquals(AttendanceActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        home.resume()
        Phone.waitUntil { true }
        // Three received minus the one opened leaves "2".
        assertEquals("2", home.get().badge().text.toString())
    }

    /** The list loads ten at a time, newest first, the next ten as the user scrolls to the end. */
    @Test
    fun notificationListPagesByTen() {
        Phone.logIn()
        for (i in 1..25) push("Pesan $i", Notification.TYPE_SURVEY)
        val list = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val counts = ArrayList<Int>()
        // Each pass scrolls to the last loaded row and records the count. The counts run 10, then
        // 20, then 25, and the loop stops when a pass leaves 25 unchanged.
        do {
            counts.add(list.notificationRV.adapter!!.itemCount)
            list.notificationRV.scrollToPosition(counts.last() - 1)
            Phone.waitUntil { true }
        } while (list.notificationRV.adapter!!.itemCount != counts.last())
        assertEquals(listOf(10, 20, 25), counts)
        // Newest first across all pages: row 0 is "Pesan 25" and row 24 is "Pesan 1".
        assertEquals((25 downTo 1).map { "Pesan $it" }, (0 until 25).map { list.row(it).titleTV.text.toString() })
    }

    @Test
    fun sessionEndedLogsOut() {
        Phone.logIn()
        // the server forgets the session
        Phone.server.reset()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first request of a fresh MainActivity meets the forgotten session. The app then
        // finishes, opens LoginActivity and clears the login flag without any user action.
        Phone.waitUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(User.checkLogin(main))
    }

    @Test
    fun mockLocationIsRefused() {
        Phone.logIn()
        val main = home()
        // isMock flags the fix as coming from a mock provider. The home screen must close on it,
        // with its warning toast.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.3
            longitude = 106.9
            isMock = true
        })
        Phone.waitUntil { main.isFinishing }
        assertEquals("Fake GPS terdeteksi.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changeAvatar() {
        Phone.logIn()
        val main = home()
        val avatarIV = main.header().findViewById<ImageView>(R.id.avatarIV)
        avatarIV.performClick()
        // The avatar click starts a picker for a result. Its request intent is kept so the answer
        // below is matched to it.
        val chooser = shadowOf(main).nextStartedActivityForResult
        // the gallery answers with the content Uri of a 400x300 photo in DCIM
        val photo = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_0007.jpg")
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val picked = Uri.parse("content://media/external/images/media/7")
        // Robolectric's content resolver has nothing behind this Uri. The supplier makes opening
        // it read the JPEG just written to DCIM.
        shadowOf(main.contentResolver).registerInputStreamSupplier(picked) { photo.inputStream() }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))

        // the server now holds a new avatar, and the header shows it: the 200x200 square the app made of the photo
        Phone.waitUntil { main.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        val url = Phone.server.user("sales1").get("avatar_url").asString
        assertNotEquals("/files/avatar.png", url)
        // User keeps the full url. Cutting off the server root (the base url up to "/api/") must
        // leave exactly the path the server stored.
        assertEquals(url, User.getAvatarUrl(main).substringAfter(System.getProperty("simsalestracker.baseUrl").substringBefore("/api/")))
        // The header reloads asynchronously. Height is checked too, so a 400x300 source must come
        // back as a square.
        Phone.waitUntil { (avatarIV.drawable as BitmapDrawable).bitmap.width == 200 }
        assertEquals(200, (avatarIV.drawable as BitmapDrawable).bitmap.height)
    }

    @Test
    fun avatarFromACameraAppAndAFailedUpload() {
        Phone.logIn()
        val main = home()
        val avatarIV = main.header().findViewById<ImageView>(R.id.avatarIV)
        // a camera app answers with an intent that carries no Uri: its photo is in the file the app gave it
        avatarIV.performClick()
        // cameraShot has already written the photo into the app's camera file, so the empty result
        // intent can be served from that file.
        shadowOf(main).receiveResult(cameraShot(main), Activity.RESULT_OK, Intent())
        Phone.waitUntil { main.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        assertNotEquals("/files/avatar.png", Phone.server.user("sales1").get("avatar_url").asString)

        // the next upload fails, as the session ended elsewhere: the message shows and the home screen is free again
        avatarIV.performClick()
        val intent = cameraShot(main)
        // The reset comes after the launch is taken and before the result is delivered, so the
        // upload meets an ended session.
        Phone.server.reset()
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        Phone.waitUntil { ShadowToast.getTextOfLatestToast() == "Sesi berakhir, silakan login kembali" }
        // After the failure, the loading overlay must be gone so the home screen takes input
        // again.
        assertEquals(View.GONE, main.findViewById<View>(R.id.loadingRL).visibility)
    }

    @Test
    fun leavingHomeReleasesTheGpsAndTheClock() {
        Phone.logIn()
        // the user leaves before the server's answers arrive (the server is held busy till then)
        val home = synchronized(Phone.server) { Robolectric.buildActivity(MainActivity::class.java).setup().pause() }
        Phone.settle()
        // Answers that arrive after the pause must not register the time-tick receiver. After stop
        // and destroy, no location listener may remain.
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_TIME_TICK)))
        home.stop().destroy()
        assertEquals(0, shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.size)
    }

    @Test
    fun registerPushToken() {
        Phone.logIn()
        home()
        // The server must hold the device's current FirebaseInstanceId token once home has opened.
        assertEquals(FirebaseInstanceId.getInstance().token, Phone.server.user("sales1").get("firebase_token").asString)
    }

    @Test
    fun profile() {
        Phone.logIn(username = "sales3")
        val profile = openFromDrawer(home(), R.id.nav_profile, ProfileActivity::class.java)
        Phone.waitUntil { profile.profileRL.visibility == View.VISIBLE }
        // The expected values follow the order of the views in the with block. Level and job show
        // the same text for this user.
        assertEquals(listOf("NPO-0003", "sales3", "Dewi Lestari", "PT Sumber Niaga", "Bandung", "Merchandiser", "Merchandiser", "Supervisor", "Andi Wijaya"),
            with(profile) { listOf(npoTV, usernameTV, nameTV, companyTV, branchTV, levelTV, jobTV, parentLevelTV, parentTV).map { it.text.toString() } })
        Phone.waitUntil { (profile.avatarIV.drawable as BitmapDrawable).bitmap.width == 8 }
    }

    @Test
    fun changePassword() {
        Phone.logIn()
        val screen = openFromDrawer(home(), R.id.nav_change_password, ChangePasswordActivity::class.java)
        screen.oldPasswordET.setText("rahasia")
        screen.newPasswordET.setText("rahasia2")
        screen.confirmPasswordET.setText("rahasia3")
        screen.submitButton.performClick()
        // The confirmation differs from the new password, so the screen refuses it locally. That
        // is why the toast is asserted without waiting.
        assertEquals("Konfirmasi password salah", ShadowToast.getTextOfLatestToast())

        screen.oldPasswordET.setText("salah")
        screen.confirmPasswordET.setText("rahasia2")
        screen.submitButton.performClick()
        // A wrong old password gets through the local checks, so the refusal has to be waited for.
        // The screen stays open afterwards.
        Phone.waitUntil { ShadowToast.getTextOfLatestToast() == "Password lama salah" }
        assertFalse(screen.isFinishing)

        screen.oldPasswordET.setText("rahasia")
        screen.submitButton.performClick()
        Phone.waitUntil { screen.isFinishing }
        // Logging in again with the new password shows the change reached the server.
        Phone.logIn(password = "rahasia2")
    }

    @Test
    fun logOut() {
        Phone.logIn()
        val main = home()
        val pushToken = FirebaseInstanceId.getInstance().token
        // Calls the drawer handler directly with a RoboMenuItem instead of opening the drawer
        // menu.
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_logout))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(User.checkLogin(main))
        // Logging out leaves the stored token as an empty string.
        assertEquals("", User.getToken(main))
        assertEquals(true, main.isFinishing)
        // the push token is dropped off the main thread
        Phone.waitUntil { FirebaseInstanceId.getInstance().token != pushToken }
    }

    /** MainActivity, once the job, attendance and overtime status and the server's time are in. */
    private fun openHome(): ActivityController<MainActivity> {
        // setup() takes the activity through create, start and resume.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home.get()
        // Home counts as ready only when the loading overlay is gone and the date text has been
        // filled.
        Phone.waitUntil { main.findViewById<View>(R.id.loadingRL).visibility == View.GONE && main.findViewById<TextView>(R.id.dateTV).text.isNotEmpty() }
        return home
    }

    private fun home() = openHome().get()

    /** Checks in at the office through the app's own Attendance.post, as AttendanceActivity does for a location-only job. */
    private fun checkIn() {
        var done = false
        // Posts directly through Attendance instead of opening AttendanceActivity. The office
        // coordinates only need to be accepted by the test server.
        Attendance.post(app, Attendance.LOCATION_TYPE_OFFICE, -6.2, 106.8, object : Attendance.OnPostListener {
            override fun onSuccess(status: Int) { done = true }
            // Any error fails the test at once instead of leaving waitUntil to wait.
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        })
        Phone.waitUntil { done }
    }

    /** The list's row at [position], scrolled into view. */
    private fun NotificationsActivity.row(position: Int): View {
        // Scrolling does not bind the row's holder at once, so the wait below is needed before it
        // can be read.
        notificationRV.scrollToPosition(position)
        Phone.waitUntil { notificationRV.findViewHolderForAdapterPosition(position) != null }
        return notificationRV.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun MainActivity.badge() = findViewById<TextView>(R.id.notificationTV)

    /**
     * Each call builds a fresh service and hands it a message with no "date_time". The service
     * then uses the receipt time, and the message text is "Pesan " plus the title.
     */
    private fun push(title: String, type: Int) =
        Robolectric.setupService(FirebaseMessageService::class.java).onMessageReceived(RemoteMessage(mapOf("title" to title, "message" to "Pesan $title", "type" to "$type")))

    private fun <T : Activity> openFromDrawer(main: MainActivity, item: Int, screen: Class<T>): T {
        // The drawer handler starts the screen. Its intent is checked for the expected class
        // before being used to build that activity.
        main.onNavigationItemSelected(RoboMenuItem(item))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** The chooser's launch, once the camera has written a photo into the file the app chose for it. */
    private fun cameraShot(main: MainActivity): Intent {
        // With false passed, this names the file the app chose for the camera. A 400x300 JPEG is
        // written there before the pending launch is returned, as a camera app would do.
        val file = File(User.getPictureCameraFileUri(main, false)!!.path!!)
        file.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    private fun MainActivity.header() = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
}
