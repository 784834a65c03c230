/*
 * Tests the assignment screens under Robolectric from end to end. Each test logs a user in through
 * Phone and opens MainActivity so the job configuration and GPS fix are stored, then opens
 * AssignmentActivity and reads its two tabs. The helpers lay RecyclerViews out at a fixed size so
 * their rows exist, answer camera and permission requests as the user would, and drain the intents
 * a screen started so a test can assert which screens a step went through. checkIn and checkOut
 * share one order: drain old intents, press the control, let a callback supply the fix or photo,
 * wait for the screen to finish, then compare the started screen names. Expected names, statuses
 * and distances differ per user's job configuration.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import id.co.aldavio.simsalestracker.fragment.AssignmentNearbyFragment
import id.co.aldavio.simsalestracker.fragment.AssignmentRouteFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileOutputStream

/** Jobs 15, 16 and 18: assignments and store check-in, self-assignment, the store screen and check-out. */
@RunWith(RobolectricTestRunner::class)
class AssignmentTest {

    /** Logs in and opens the home screen, which loads the job configuration and stores the phone's GPS fix. */
    private fun home(username: String, latitude: Double = -6.2, longitude: Double = 106.8) {
        // These coordinates are the position the nearby tab measures from; the default -6.2, 106.8
        // gives the 1.83 km and 2.28 km distances asserted below.
        Phone.setUp(latitude, longitude)
        Phone.logIn(username)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the loading overlay to hide means the home screen has finished before any
        // later screen reads what it stored.
        Phone.waitUntil { main.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
    }

    /**
     * Opens the assignment screen and returns once both tabs have finished refreshing.
     */
    private fun assignments(): AssignmentActivity {
        val activity = Robolectric.buildActivity(AssignmentActivity::class.java).setup().get()
        Phone.waitUntil {
            val tabs = activity.supportFragmentManager.fragments
            // The size check matters because all() is true on an empty list, so without it the
            // wait could pass before either tab exists.
            tabs.size == 2 && tabs.all { !it.view!!.findViewById<SwipeRefreshLayout>(R.id.storeSRL).isRefreshing }
        }
        return activity
    }

    /** The rows of a list, all laid out as if the user scrolled through them. */
    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates no children until it is measured and laid out; the 4000 px height
        // leaves room for every row these short lists hold.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The tab fragment is found by class rather than position, so the order of the tabs does not
     * matter.
     */
    private fun tab(activity: AssignmentActivity, type: Class<*>): List<View> =
        rows(activity.supportFragmentManager.fragments.first { type.isInstance(it) }.view!!.findViewById(R.id.storeRV))

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Builds one string per row, for example "Warung Bu Siti | Not Check In | 2.28 km", which is
     * the form the assertions compare.
     */
    private fun shown(rows: List<View>) = rows.map { "${text(it, R.id.nameTV)} | ${text(it, R.id.statusTV)} | ${text(it, R.id.distanceTV)}" }

    /** The phone's GPS reports a new fix, as it does while the app listens for one. */
    private fun gpsFix(latitude: Double, longitude: Double) {
        // The LocationManager shadow delivers this Location to listeners registered with it;
        // accuracy and a current time are set so the fix carries the fields a real GPS fix has.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
        })
    }

    /** Answers the camera screen as a phone would: a JPEG written where "imageUri" says, RESULT_OK. */
    private fun answerCamera(activity: Activity) {
        // The loop consumes started-for-result intents and skips any that are not the camera;
        // waitUntil covers a launch that happens only after some background work.
        var intent: Intent
        do {
            Phone.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            intent = shadowOf(activity).nextStartedActivityForResult.intent
        } while (intent.component!!.className != CameraActivity::class.java.name)
        // The "imageUri" extra is a file URI, and a 40x30 JPEG is written to its path so the app
        // finds a real image there.
        FileOutputStream(Uri.parse(intent.getStringExtra("imageUri")).path).use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no data intent, so the photo reaches the app only through the file.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
    }

    /** The screens started since the last call, in order (Robolectric gives the latest first). */
    private fun started(activity: Activity): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

    /**
     * shortClassName is relative to the package, which gives names such as ".StoreActivity".
     */
    private fun names(intents: List<Intent>) = intents.map { it.component!!.shortClassName }

    /** Presses the check-in icon of the first nearby store, lets [answer] give what the job asks for, and opens the store screen. */
    private fun checkIn(vararg screens: String, answer: (AssignmentActivity) -> Unit): StoreActivity {
        val activity = assignments()
        // Draining here discards intents started while the list opened, so the later assertion
        // sees only what this check-in started.
        started(activity)
        tab(activity, AssignmentNearbyFragment::class.java)[0].findViewById<View>(R.id.checkInIV).performClick()
        answer(activity)
        // The assignment screen finishes when check-in completes, so every launch is queued by the
        // time the intents are read.
        Phone.waitUntil { activity.isFinishing }
        val intents = started(activity)
        assertEquals(listOf(*screens), names(intents))
        // The store screen is built from the last intent the app started, so it gets exactly the
        // extras the app sent, such as storeId.
        val store = Robolectric.buildActivity(StoreActivity::class.java, intents.last()).setup().get()
        Phone.waitUntil { store.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        return store
    }

    private fun checkOut(store: StoreActivity, vararg screens: String, answer: (StoreActivity) -> Unit) {
        // Drains the queue first so the assertion sees only check-out launches.
        started(store)
        // performIdentifierAction returns true only when the menu has the item and handles it, so
        // a missing check-out action fails here.
        assertTrue(store.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_check_out_store, 0))
        answer(store)
        // The store screen finishes after check-out; for every user in these tests the launches
        // then end in .MainActivity.
        Phone.waitUntil { store.isFinishing }
        assertEquals(listOf(*screens), names(started(store)))
    }

    /** The user backs out of the camera screen. */
    private fun cancelCamera(activity: Activity) {
        // Unlike answerCamera, this does not wait: the camera must already be the next for-result
        // intent, or the assertion fails.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, intent.component!!.className)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
    }

    /** The user refuses the permission the screen asks for. */
    private fun refuse(activity: Activity) {
        // The request code comes from the screen's own last request, so onRequestPermissionsResult
        // matches it as it would a real refusal.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    /**
     * GONE after a cancel or a refusal shows the screen has let the user go on.
     */
    private fun loading(activity: Activity) = activity.findViewById<View>(R.id.loadingRL).visibility

    /** Opens self-assignment from [activity], assigns the first store listed and hands the result back. */
    private fun assignFirstStore(activity: AssignmentActivity) {
        activity.findViewById<View>(R.id.selfAssignmentButton).performClick()
        // Robolectric only records the launch, so the test builds SelfAssignmentActivity from the
        // queued intent itself.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val self = Robolectric.buildActivity(SelfAssignmentActivity::class.java, request).setup().get()
        val list = self.findViewById<RecyclerView>(R.id.storeRV)
        // 20 rows is the first page for these users; selfAssignment scrolls on from 20 to 26.
        Phone.waitUntil { list.adapter!!.itemCount == 20 }
        list.getChildAt(0).findViewById<View>(R.id.assignButton).performClick()
        Phone.waitUntil { self.isFinishing }
        // Passes the self-assignment screen's result code back, as the system would when that
        // screen finishes.
        shadowOf(activity).receiveResult(request, shadowOf(self).resultCode, null)
    }

    /**
     * Covers both tabs and a full check-in for sales1, whose job needs both a GPS fix and a photo.
     */
    @Test
    fun assignmentsAndStoreCheckIn() {
        home("sales1")
        val activity = assignments()
        // The nearby tab lists two of the four route stores, with distances from the default fix
        // -6.2, 106.8.
        assertEquals(listOf("Toko Sumber Rejeki | Not Check In | 1.83 km", "Warung Bu Siti | Not Check In | 2.28 km"),
            shown(tab(activity, AssignmentNearbyFragment::class.java)))
        assertEquals(listOf("Toko Sumber Rejeki", "Warung Bu Siti", "Minimarket Sejahtera", "Toko Makmur Jaya"),
            tab(activity, AssignmentRouteFragment::class.java).map { text(it, R.id.nameTV) })

        // sales1's job checks in at a store with a GPS fix and a photo
        val store = checkIn(".CameraActivity", ".StoreActivity") { assignments ->
            assertEquals(View.VISIBLE, assignments.findViewById<View>(R.id.loadingRL).visibility)
            // This fix lies about 0.02 km from store 1, the distance that store shows after
            // check-in.
            gpsFix(-6.2001, 106.8165)
            answerCamera(assignments)
        }
        // storeId 1 is Toko Sumber Rejeki, the first nearby row whose icon was pressed.
        assertEquals(1, store.intent.getIntExtra("storeId", 0))
        // listed as checked in, measured from the check-in's fix
        assertEquals("Toko Sumber Rejeki | Ready - Not Check Out | 0.02 km", shown(tab(assignments(), AssignmentNearbyFragment::class.java))[0])
    }

    @Test
    fun selfAssignment() {
        home("sales1")
        val activity = assignments()
        activity.findViewById<View>(R.id.selfAssignmentButton).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val self = Robolectric.buildActivity(SelfAssignmentActivity::class.java, request).setup().get()
        val list = self.findViewById<RecyclerView>(R.id.storeRV)
        Phone.waitUntil { list.adapter!!.itemCount == 20 }
        assertEquals("Toko Damai", text(list.getChildAt(0), R.id.nameTV))

        // Scrolling far past the end asks for the next page, which grows the list from 20 to 26
        // rows.
        list.scrollBy(0, 10000)
        Phone.waitUntil { list.adapter!!.itemCount == 26 }

        // Typing replaces the list with matches; the wait also covers the bottom loader, so no
        // page is still arriving.
        self.findViewById<EditText>(R.id.searchET).setText("kafe")
        Phone.waitUntil { list.adapter!!.itemCount == 1 && self.findViewById<View>(R.id.loadingBottomRL).visibility == View.GONE }
        val row = rows(list)[0]
        assertEquals("Kafe Senja", text(row, R.id.nameTV))
        row.findViewById<View>(R.id.assignButton).performClick()
        Phone.waitUntil { self.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(self).resultCode)

        // The result is handed back by hand; both tabs then refresh, and the new store appears
        // last on the route tab.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        Phone.waitUntil { !activity.supportFragmentManager.fragments.any { it.view!!.findViewById<SwipeRefreshLayout>(R.id.storeSRL).isRefreshing } }
        assertEquals("Kafe Senja | Not Check In | 5.54 km", shown(tab(activity, AssignmentRouteFragment::class.java)).last())
    }

    @Test
    fun storeScreenAndCheckOut() {
        home("sales1")
        val store = checkIn(".CameraActivity", ".StoreActivity") { gpsFix(-6.2001, 106.8165); answerCamera(it) }

        // Clicks each tile and records the screen it started with its extras; sorting the keys
        // keeps the strings independent of Bundle order.
        val opened = rows(store.findViewById(R.id.storeRV)).map { tile ->
            tile.performClick()
            val intent = shadowOf(store).nextStartedActivity
            intent.component!!.shortClassName + " " + intent.extras!!.keySet().sorted().joinToString { "$it=${intent.extras!!.get(it)}" }
        }
        // The first four screens get assignmentId and the last two get storeId, each with
        // attendanceStatus=1 after check-in.
        assertEquals(listOf(
            ".OrderTransactionsActivity assignmentId=1, attendanceStatus=1",
            ".InventoryTransactionsActivity assignmentId=1, attendanceStatus=1",
            ".CompetitorTransactionsActivity assignmentId=1, attendanceStatus=1",
            ".DocumentationTransactionsActivity assignmentId=1, attendanceStatus=1",
            ".SurveyStoresActivity attendanceStatus=1, storeId=1",
            ".CustomerStoresActivity attendanceStatus=1, storeId=1"), opened)

        // sales1's job checks out with the stored location and a photo
        checkOut(store, ".CameraActivity", ".MainActivity") { answerCamera(it) }
        // The status becomes Checked Out, while the distance still comes from the check-in's fix.
        assertEquals("Toko Sumber Rejeki | Checked Out | 0.02 km", shown(tab(assignments(), AssignmentNearbyFragment::class.java))[0])
    }

    @Test
    fun nearbyFollowsTheDeviceFix() {
        // With the phone at -6.9175, 107.6191, only Toko Makmur Jaya is nearby, at 0.00 km, while
        // the route tab still lists all 4 stores.
        home("sales1", -6.9175, 107.6191)
        val activity = assignments()
        assertEquals(listOf("Toko Makmur Jaya | Not Check In | 0.00 km"), shown(tab(activity, AssignmentNearbyFragment::class.java)))
        assertEquals(4, tab(activity, AssignmentRouteFragment::class.java).size)
    }

    @Test
    fun backingOutOfTheCameraOrAPermissionFreesTheScreen() {
        // sales3's job: photo only
        home("sales3")
        val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // The application shadow lets the test grant and deny permissions between the steps below.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val activity = assignments()
        val checkInIV = tab(activity, AssignmentNearbyFragment::class.java)[0].findViewById<View>(R.id.checkInIV)
        checkInIV.performClick()
        // Backing out of the camera must hide the loading overlay again.
        cancelCamera(activity)
        assertEquals(View.GONE, loading(activity))
        // With storage denied, a second press asks for the permission, and refusing must also free
        // the screen.
        app.denyPermissions(storage)
        checkInIV.performClick()
        refuse(activity)
        assertEquals(View.GONE, loading(activity))

        // Once storage is granted, the same user checks in fully before the same two cases are
        // tried on check-out.
        app.grantPermissions(storage)
        val store = checkIn(".CameraActivity", ".StoreActivity") { answerCamera(it) }
        val checkOut = { store.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_check_out_store, 0) }
        checkOut()
        cancelCamera(store)
        assertEquals(View.GONE, loading(store))
        app.denyPermissions(storage)
        checkOut()
        refuse(store)
        assertEquals(View.GONE, loading(store))
    }

    @Test
    fun checkInAndOutFollowTheJobConfiguration() {
        // sales2's job: GPS fix only, the camera never opens
        home("sales2")
        // For sales2 only .StoreActivity is started; the camera never opens.
        var store = checkIn(".StoreActivity") { gpsFix(-6.2001, 106.8165) }
        checkOut(store, ".MainActivity") { }
        assertEquals("Toko Sumber Rejeki | Checked Out | 0.02 km", shown(tab(assignments(), AssignmentNearbyFragment::class.java))[0])

        // sales3's job: photo only, no GPS fix awaited
        home("sales3")
        store = checkIn(".CameraActivity", ".StoreActivity") { answerCamera(it) }
        // sales3's first nearby store is storeId 2, Warung Bu Siti.
        assertEquals(2, store.intent.getIntExtra("storeId", 0))
        checkOut(store, ".CameraActivity", ".MainActivity") { answerCamera(it) }
        // With no fix taken at check-in, the listed distance stays 2.28 km, unlike the 0.02 km
        // after a check-in with a fix.
        assertEquals("Warung Bu Siti | Checked Out | 2.28 km", shown(tab(assignments(), AssignmentNearbyFragment::class.java))[0])
    }

    @Test
    fun selfAssignmentAfterRotation() {
        home("sales1")
        val controller = Robolectric.buildActivity(AssignmentActivity::class.java).setup()
        Phone.settle()
        // recreate replaces the activity as a rotation does; controller.get() then returns the new
        // instance, which must receive the result.
        controller.recreate()
        val activity = controller.get()
        Phone.settle()
        assignFirstStore(activity)
        Phone.settle()
        // Toko Damai, the first self-assignment row, ends up last on the recreated screen's route
        // tab.
        assertEquals("Toko Damai", text(tab(activity, AssignmentRouteFragment::class.java).last(), R.id.nameTV))
    }

    @Test
    fun leavingBeforeTheListsArrive() {
        home("sales1")
        // the server ends the session and answers only after the user has left the screen
        Phone.server.reset()
        // The test asserts nothing; it passes if settle() runs the late answers against the
        // destroyed screen without an exception.
        synchronized(Phone.server) {
            Robolectric.buildActivity(AssignmentActivity::class.java).setup().pause().stop().destroy()
        }
        // the answers find the tabs gone and are dropped
        Phone.settle()
    }

    @Test
    fun searchesPageOnAndShowOnlyTheLastText() {
        Phone.setUp()
        Phone.logIn("sales1")
        val self = Robolectric.buildActivity(SelfAssignmentActivity::class.java).setup().get()
        val list = self.findViewById<RecyclerView>(R.id.storeRV)
        val search = self.findViewById<EditText>(R.id.searchET)
        // every store paged through to the end, then a new search pages on as far as it goes
        repeat(2) { Phone.settle(); list.scrollBy(0, 10000) }
        Phone.settle()
        assertEquals(26, list.adapter!!.itemCount)
        // With search "a", scrolling on still ends at 26 rows.
        search.setText("a")
        Phone.settle()
        list.scrollBy(0, 10000)
        Phone.settle()
        assertEquals(26, list.adapter!!.itemCount)
        // a search typed a letter at a time, faster than the answers come
        search.setText("")
        "kafe".forEach { search.append(it.toString()) }
        Phone.settle()
        assertEquals(listOf("Kafe Senja"), rows(list).map { text(it, R.id.nameTV) })
    }

    @Test
    fun selfAssignmentFollowsTheJobConfiguration() {
        // sales2's assignments wait for the supervisor's approval: assigned, but not on the route yet
        home("sales2")
        val activity = assignments()
        assignFirstStore(activity)
        Phone.waitUntil { !activity.supportFragmentManager.fragments.any { it.view!!.findViewById<SwipeRefreshLayout>(R.id.storeSRL).isRefreshing } }
        // The store sales2 assigned does not join the route, which keeps only its two stores.
        assertEquals(listOf("Toko Sumber Rejeki", "Grosir Abadi"), tab(activity, AssignmentRouteFragment::class.java).map { text(it, R.id.nameTV) })
        val self = Robolectric.buildActivity(SelfAssignmentActivity::class.java).setup().get()
        val list = self.findViewById<RecyclerView>(R.id.storeRV)
        Phone.waitUntil { list.adapter!!.itemCount == 20 && self.findViewById<View>(R.id.loadingBottomRL).visibility == View.GONE }
        // sales2's self-assignment list starts with a different store, Grosir Sentral, than
        // sales1's.
        assertEquals("Grosir Sentral", text(list.getChildAt(0), R.id.nameTV))

        // sales3's assignments come from the supervisor only
        home("sales3")
        // For sales3 the self-assignment button is hidden.
        assertEquals(View.GONE, assignments().findViewById<View>(R.id.selfAssignmentButton).visibility)
    }
}
