/*
 * Tests the attendance jobs under Robolectric: office check-in and check-out, sick and OFF
 * absence, leave, overtime requests, and the two history screens. Each test logs a user in through
 * Phone, often opens MainActivity first so the job configuration and GPS fix are stored, then
 * drives a screen through clicks. Dialogs, camera launches and permission prompts are answered the
 * way the user and the system would answer them. Results are read back through the app's
 * Attendances model to check what the server kept, and some tests seed records with
 * Attendance.post or with direct APIService calls instead of the screens. The users differ by job
 * configuration: sales1 needs location and photo, sales2 location only, and sales3 a photo only.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.jaredrummler.materialspinner.MaterialSpinner
import id.co.aldavio.simsalestracker.helper.APIClient
import id.co.aldavio.simsalestracker.helper.APIService
import id.co.aldavio.simsalestracker.model.collection.Attendances
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.JobConfiguration
import id.co.aldavio.simsalestracker.model.singleton.User
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import java.io.FileOutputStream

/** Jobs 9-14: office check-in/out (with LateActivity), absence, leave, overtime, attendance and overtime history. */
@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    /**
     * The getter runs on each use, so it always returns the running test's Robolectric
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The default coordinates are the same -6.2, 106.8 used by the assignment tests.
     */
    private fun logIn(username: String, latitude: Double = -6.2, longitude: Double = 106.8) {
        Phone.setUp(latitude, longitude)
        Phone.logIn(username)
    }

    /** The home screen, which stores the job configuration and the GPS fix that AttendanceActivity reads. */
    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The hidden overlay shows the home screen has stored the configuration and fix before the
        // attendance screen reads them.
        Phone.waitUntil { main.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        return main
    }

    /**
     * A fresh screen reads the current status each time, which is how the tests see the buttons
     * change.
     */
    private fun attendanceScreen(): AttendanceActivity {
        val screen = Robolectric.buildActivity(AttendanceActivity::class.java).setup().get()
        Phone.waitUntil { screen.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        return screen
    }

    /** The visible buttons of the attendance screen, by their text. */
    private fun buttons(screen: Activity) = listOf(R.id.officeCheckButton, R.id.officeSickButton, R.id.officeLeaveButton)
        .map { screen.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    private fun click(screen: Activity, id: Int) {
        // Resetting first means a later getTextOfLatestToast shows only a toast this click caused;
        // idling the main looper runs the work the click posted before returning.
        ShadowToast.reset()
        screen.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    /** The intent [from] started for a result towards [type]. */
    private fun startedForResult(from: Activity, type: Class<*>): Intent {
        // Consumes for-result intents up to and including the first of [type], so the launch must
        // already be queued.
        while (true) {
            val intent = shadowOf(from).nextStartedActivityForResult.intent
            if (intent.component!!.className == type.name) return intent
        }
    }

    /** Answers the camera screen's launch as a phone would: a JPEG where "imageUri" says, and RESULT_OK. */
    private fun answerCamera(screen: Activity) {
        // Same as AssignmentTest's camera answer: a 40x30 JPEG written at the URI's path, and
        // RESULT_OK with no data.
        val intent = startedForResult(screen, CameraActivity::class.java)
        FileOutputStream(Uri.parse(intent.getStringExtra("imageUri")).path).use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null)
    }

    /** Waits for the dialog that the server's answer brings up, gives its message and presses its button [button]. */
    private fun answerDialog(button: Int = android.R.id.button3): String {
        // Waiting for a toast as well means an error toast ends the wait, and the next assertion
        // then fails showing its text.
        Phone.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true || ShadowToast.getTextOfLatestToast() != null }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog()
        // button3 is the neutral button, button1 the positive and button2 the negative; date and
        // time pickers have no message view, so they give the string "null", which their callers
        // ignore.
        val message = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()
        dialog.findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return message
    }

    private fun assertFinishedOk(screen: Activity) {
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    /** The user's records of a month as the app's own model reads them from the server. */
    private fun records(month: DateTime = DateTime(), overtime: Boolean = false): List<Attendance> {
        // The callbacks fill the local list, and onError throws so a failed fetch fails the test
        // at once.
        var list: List<Attendance>? = null
        val listener = object : Attendances.OnFetchListener {
            override fun onSuccess(attendances: ArrayList<Attendance>) { list = attendances }
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        }
        // monthOfYear is 1-based, so March is passed as 3.
        if (overtime) Attendances.fetchOvertime(app, month.monthOfYear, month.year, listener)
        else Attendances.fetch(app, month.monthOfYear, month.year, listener)
        Phone.waitUntil { list != null }
        return list!!
    }

    /** Posts through the app's Attendance model, as the screens do, and waits for the answer. */
    private fun post(send: (Attendance.OnPostListener) -> Unit) {
        // As with records, any error fails the test; the status passed to onSuccess is not
        // checked.
        var done = false
        send(object : Attendance.OnPostListener {
            override fun onSuccess(status: Int) { done = true }
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        })
        Phone.waitUntil { done }
    }

    /** Picks [label] in a MaterialSpinner's drop-down as the user does. */
    private fun pick(spinner: MaterialSpinner, label: String) {
        // Returns without clicking when the spinner already shows [label].
        if (spinner.text.toString() == label) return
        val list = spinner.listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // performItemClick with no view still reaches the list's item click listener, as a user's
        // tap would.
        list.performItemClick(null, position, position.toLong())
    }

    /**
     * Indonesian month names in calendar order, indexed by monthOfYear - 1; for example month 3
     * gives "Maret".
     */
    private val months = listOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember")

    /** Picks the month and year of [month] on a history screen and waits for its list. */
    private fun pickMonth(screen: Activity, month: DateTime) {
        // The year is picked before the month, with a wait after each, so one answer lands before
        // the next pick.
        pick(screen.findViewById(R.id.yearSpinner), month.year.toString())
        Phone.waitUntil { screen.findViewById<View>(R.id.loadingBottomRL).visibility == View.GONE }
        pick(screen.findViewById(R.id.monthSpinner), months[month.monthOfYear - 1])
        Phone.waitUntil { screen.findViewById<View>(R.id.loadingBottomRL).visibility == View.GONE }
    }

    /** Picks the month and year of [month] on a history screen without waiting for its list. */
    private fun pickAtOnce(screen: Activity, month: DateTime) {
        // With no waits, both requests can be in flight together, which
        // historyShowsOnlyTheLastPickedPeriod needs.
        pick(screen.findViewById(R.id.yearSpinner), month.year.toString())
        pick(screen.findViewById(R.id.monthSpinner), months[month.monthOfYear - 1])
    }

    /** The stored job configuration, changed as [change] says, as if the server had sent it so. */
    private fun configure(change: JobConfiguration.() -> Unit) = JobConfiguration().apply { loadPref(app); change(); savePref(app) }

    /** Answers the permission request [screen] made last, as the user does in the system's dialog. */
    private fun answerPermission(screen: Activity, allow: Boolean) {
        val request = shadowOf(screen).lastRequestedPermission
        // Granting in the application shadow first makes later permission checks agree with the
        // answer given.
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    /** The texts of the rows a history list shows, one string a row. */
    private fun rows(screen: Activity, list: Int): List<String> {
        val rv = screen.findViewById<RecyclerView>(list)
        // The 1080x1920 layout pass makes the RecyclerView create its row views.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }

    /**
     * Walks a view tree depth first and joins the visible, non-empty TextView texts with " | ",
     * giving rows such as "Date | In | Out".
     */
    private fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString()
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        else -> ""
    }

    // ---- the jobs

    @Test
    fun job9LateCheckInThenCheckOut() {
        // sales1 needs both location and photo, and this fix becomes the check-in's coordinates.
        logIn("sales1", -6.25, 106.85)   // location and photo
        val main = home()
        // Selecting the drawer item starts AttendanceActivity for a result, and the test builds it
        // from that intent.
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_attendance))
        var screen = Robolectric.buildActivity(AttendanceActivity::class.java, startedForResult(main, AttendanceActivity::class.java)).setup().get()
        Phone.waitUntil { screen.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        assertEquals(listOf("Absen Masuk", "Sakit", "OFF"), buttons(screen))

        click(screen, R.id.officeCheckButton)
        // The positive button answers yes to the late question, which opens LateActivity.
        assertEquals("Apakah anda terlambat?", answerDialog(android.R.id.button1))   // "Ya"
        val lateIntent = startedForResult(screen, LateActivity::class.java)
        val late = Robolectric.buildActivity(LateActivity::class.java, lateIntent).setup().get()
        // Item 1 of lateSpinner is the reason later stored as the description "Keperluan
        // Keluarga".
        late.findViewById<Spinner>(R.id.lateSpinner).setSelection(1)
        click(late, R.id.submitButton)
        // Submitting without a description only shows a toast; the form stays open.
        assertEquals("Deskripsi diperlukan", ShadowToast.getTextOfLatestToast())
        type(late, R.id.descriptionET, "Ban bocor")
        click(late, R.id.submitButton)
        assertFinishedOk(late)
        // Hands LateActivity's result code and intent back, after which the screen launches the
        // camera.
        shadowOf(screen).receiveResult(lateIntent, shadowOf(late).resultCode, shadowOf(late).resultIntent)
        answerCamera(screen)
        assertEquals("Anda sudah berhasil absen masuk.", answerDialog())
        assertFinishedOk(screen)

        // single() also asserts that the month holds exactly one record.
        val checkIn = records().single()
        assertEquals(Attendance.TYPE_CHECK_IN, checkIn.type)
        assertEquals("Keperluan Keluarga" to "Ban bocor", checkIn.description to checkIn.lateDescription)
        assertEquals(-6.25, checkIn.latitude, 1e-4)
        assertEquals(106.85, checkIn.longitude, 1e-4)
        assertTrue(checkIn.imageUrl.isNotEmpty())

        // A new screen reads the stored status and now offers only check-out.
        screen = attendanceScreen()
        assertEquals(listOf("Absen Keluar"), buttons(screen))
        click(screen, R.id.officeCheckButton)
        answerCamera(screen)
        assertEquals("Terima kasih atas kerja kerasnya hari ini.", answerDialog())
        assertFinishedOk(screen)
        // After check-out, no button is offered.
        assertEquals(listOf<String>(), buttons(attendanceScreen()))
    }

    @Test
    fun job10SickAbsence() {
        logIn("sales2")
        home()
        val screen = attendanceScreen()
        click(screen, R.id.officeSickButton)
        val intent = startedForResult(screen, AbsenceActivity::class.java)
        val absence = Robolectric.buildActivity(AbsenceActivity::class.java, intent).setup().get()
        // The hint tells the sick form apart from the OFF form, which shows "Keterangan OFF".
        assertEquals("Keterangan Sakit", absence.findViewById<TextInputLayout>(R.id.descriptionTIL).hint)
        click(absence, R.id.submitButton)
        assertEquals("Keterangan diperlukan", ShadowToast.getTextOfLatestToast())
        type(absence, R.id.descriptionET, "Demam")
        click(absence, R.id.submitButton)
        assertEquals("Pengajuan sakit anda berhasil.", answerDialog())
        assertFinishedOk(absence)
        // Once the absence result is handed back, the attendance screen also finishes with
        // RESULT_OK.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null)
        assertFinishedOk(screen)

        val sick = records().single()
        assertEquals(Attendance.TYPE_SICK to "Demam", sick.type to sick.description)
    }

    @Test
    fun job11Leave() {
        logIn("sales1")
        // The leave screen is opened directly, with no home screen first.
        val screen = Robolectric.buildActivity(LeaveActivity::class.java).setup().get()
        // The leave starts tomorrow and ends two days after that.
        val start = DateTime().plusDays(1)
        val end = start.plusDays(2)
        click(screen, R.id.startDateET)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(start.year, start.monthOfYear - 1, start.dayOfMonth)
        // The positive button writes the picked date into the field.
        answerDialog(android.R.id.button1)
        click(screen, R.id.endDateET)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(end.year, end.monthOfYear - 1, end.dayOfMonth)
        answerDialog(android.R.id.button1)
        assertEquals(start.toString("dd - MM - yyyy") to end.toString("dd - MM - yyyy"),
            screen.findViewById<EditText>(R.id.startDateET).text.toString() to screen.findViewById<EditText>(R.id.endDateET).text.toString())
        click(screen, R.id.submitButton)
        assertEquals("Keterangan cuti diperlukan", ShadowToast.getTextOfLatestToast())
        type(screen, R.id.descriptionET, "Pernikahan saudara")
        click(screen, R.id.submitButton)
        assertEquals("Pengajuan Cuti Sukses.", answerDialog())
        assertFinishedOk(screen)

        // The month of [start] is fetched; filtering by type leaves room for other records in that
        // month.
        val leave = records(start).single { it.type == Attendance.TYPE_OFFICIAL_LEAVE }
        assertEquals("Pernikahan saudara", leave.description)
        assertEquals(start.toLocalDate() to end.toLocalDate(), leave.startTime.toLocalDate() to leave.endTime.toLocalDate())
    }

    @Test
    fun job12OvertimeRequest() {
        logIn("sales1")
        val screen = Robolectric.buildActivity(OvertimeActivity::class.java).setup().get()
        click(screen, R.id.startTimeET)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(18, 0)
        answerDialog(android.R.id.button1)
        click(screen, R.id.endTimeET)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(20, 30)
        answerDialog(android.R.id.button1)
        assertEquals("18 : 00" to "20 : 30",
            screen.findViewById<EditText>(R.id.startTimeET).text.toString() to screen.findViewById<EditText>(R.id.endTimeET).text.toString())
        click(screen, R.id.submitButton)
        assertEquals("Keterangan lembur diperlukan", ShadowToast.getTextOfLatestToast())
        type(screen, R.id.descriptionET, "Stock opname")
        click(screen, R.id.submitButton)
        assertEquals("Pengajuan Lembur Sukses.", answerDialog())
        assertFinishedOk(screen)

        // The overtime list is fetched for the current month.
        val overtime = records(overtime = true).single()
        assertEquals("Stock opname", overtime.description)
        assertEquals("18:00-20:30", overtime.startTime.toString("HH:mm") + "-" + overtime.endTime.toString("HH:mm"))
    }

    @Test
    fun job13AttendanceHistory() {
        logIn("sales2")
        val today = DateTime()
        val lastMonth = today.minusMonths(1).withDayOfMonth(3)
        post { Attendance.post(app, 1, -6.2, 106.8, it) }
        // Day 3 of last month plus one day stays inside that month whatever its length.
        post { Attendance.post(app, 1, 6, "Cuti tahunan", lastMonth, lastMonth.plusDays(1), it) }
        val screen = Robolectric.buildActivity(AttendancesActivity::class.java).setup().get()
        Phone.waitUntil { screen.findViewById<View>(R.id.loadingBottomRL).visibility == View.GONE }
        // The first row is the header; the second is today's check-in.
        val thisMonth = rows(screen, R.id.attendanceRV)
        assertEquals(2, thisMonth.size)
        // The row holds the date and a single time, and it is passed as the assertion message.
        assertTrue(thisMonth[1], thisMonth[1].matches(Regex(today.toString("dd MMMM yyyy") + """ \| \d\d:\d\d""")))   // in, not yet out
        pickMonth(screen, lastMonth)
        // A leave day shows "Cuti" in both the In and Out columns.
        assertEquals(listOf("Date | In | Out", lastMonth.toString("dd MMMM yyyy") + " | Cuti | Cuti"), rows(screen, R.id.attendanceRV))
    }

    @Test
    fun job14OvertimeHistory() {
        logIn("sales1")
        // Starting from midnight puts 18:00 and 21:00 on today's date.
        val today = DateTime().withTime(0, 0, 0, 0)
        post { Attendance.post(app, 7, "Rapat", today.withHourOfDay(18), today.withHourOfDay(21), it) }
        val screen = Robolectric.buildActivity(OvertimesActivity::class.java).setup().get()
        Phone.waitUntil { screen.findViewById<View>(R.id.loadingBottomRL).visibility == View.GONE }
        // A new overtime request is listed as Pending.
        val row = listOf("Rapat | " + today.toString("dd MMMM yyyy") + " | 18:00 - 21:00 | Pending")
        assertEquals(row, rows(screen, R.id.overtimeRV))
        // Going to last month empties the list, and going back restores the row.
        pickMonth(screen, today.minusMonths(1))
        assertEquals(listOf<String>(), rows(screen, R.id.overtimeRV))
        pickMonth(screen, today)
        assertEquals(row, rows(screen, R.id.overtimeRV))
    }

    @Test
    fun historyShowsOnlyTheLastPickedPeriod() {
        logIn("sales1")
        val today = DateTime().withTime(0, 0, 0, 0)
        post { Attendance.post(app, 1, -6.2, 106.8, it) }
        post { Attendance.post(app, 7, "Rapat", today.withHourOfDay(18), today.withHourOfDay(21), it) }
        // The same checks run on both history screens with their own lists.
        for ((type, list) in listOf(AttendancesActivity::class.java to R.id.attendanceRV, OvertimesActivity::class.java to R.id.overtimeRV)) {
            val screen = Robolectric.buildActivity(type).setup().get()
            Phone.settle()
            val thisMonth = rows(screen, list)
            // last month, which has no records, is picked: this month's row leaves the list at once
            pickAtOnce(screen, today.minusMonths(1))
            // dropLast(1) removes this month's one record row; on the attendance screen the header
            // row stays.
            assertEquals(thisMonth.dropLast(1), rows(screen, list))
            // this month and, before its answer, last month again: only last month's answer fills the list
            pickAtOnce(screen, today)
            // Two picks in a row leave two answers in flight; the list must show only the answer
            // for the last pick.
            pickAtOnce(screen, today.minusMonths(1))
            Phone.settle()
            assertEquals(thisMonth.dropLast(1), rows(screen, list))
        }
    }

    // ---- the rules these jobs rest on

    @Test
    fun buttonsFollowTheStatus() {
        logIn("sales2")
        home()
        // With no record yet, all three buttons are shown.
        assertEquals(listOf("Absen Masuk", "Sakit", "OFF"), buttons(attendanceScreen()))   // not in
        post { Attendance.post(app, 1, -6.2, 106.8, it) }
        // Each post adds a record, and a fresh screen reflects it.
        assertEquals(listOf("Absen Keluar"), buttons(attendanceScreen()))   // in
        post { Attendance.post(app, 1, -6.2, 106.8, it) }
        assertEquals(listOf<String>(), buttons(attendanceScreen()))   // out
        post { Attendance.post(app, 1, 6, "Cuti", DateTime(), DateTime(), it) }
        assertEquals(listOf<String>(), buttons(attendanceScreen()))   // absent
    }

    @Test
    fun configurationPicksLocationOrPhoto() {
        // sales1's job wants both (job 9); sales2's only the location, sales3's only a photo
        logIn("sales2", -6.3, 106.9)
        home()
        var screen = attendanceScreen()
        click(screen, R.id.officeCheckButton)
        // The negative button answers no to the late question, so LateActivity never opens.
        answerDialog(android.R.id.button2)   // "Tidak"
        assertEquals("Anda sudah berhasil absen masuk.", answerDialog())
        // No intent was started for a result, so the camera never opened.
        assertEquals(null, shadowOf(screen).nextStartedActivityForResult)
        var checkIn = records().single()
        assertEquals(-6.3, checkIn.latitude, 1e-4)
        assertEquals(106.9, checkIn.longitude, 1e-4)
        assertEquals("", checkIn.imageUrl)

        logIn("sales3")
        home()
        screen = attendanceScreen()
        click(screen, R.id.officeCheckButton)
        answerDialog(android.R.id.button2)
        answerCamera(screen)
        assertEquals("Anda sudah berhasil absen masuk.", answerDialog())
        checkIn = records().single()
        // A photo-only check-in stores 0.0, 0.0 as its coordinates.
        assertEquals(0.0 to 0.0, checkIn.latitude to checkIn.longitude)
        assertTrue(checkIn.imageUrl.isNotEmpty())
    }

    @Test
    fun permissionAnswersFollowTheCurrentSettings() {
        // sales2 checks in by location only, while its check-out would want a photo as well
        logIn("sales2")
        home()
        // Only check-out gains a photo here; check-in stays location only.
        configure { attendanceOfficeOutPicture = "1" }
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var screen = attendanceScreen()
        click(screen, R.id.officeCheckButton)
        answerDialog(android.R.id.button2)
        // Refusing location hides the overlay and leaves the check-in buttons in place.
        answerPermission(screen, false)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loadingRL).visibility)
        assertEquals(listOf("Absen Masuk", "Sakit", "OFF"), buttons(screen))
        click(screen, R.id.officeCheckButton)
        answerDialog(android.R.id.button2)
        // Allowing the request lets the check-in go through, and no camera answer is needed.
        answerPermission(screen, true)
        assertEquals("Anda sudah berhasil absen masuk.", answerDialog())

        // sales3 checks in by photo only, while its check-out would want the location as well
        logIn("sales3")
        home()
        configure { attendanceOfficeOutGeolocation = "1" }
        // Both permissions are denied, yet allowing what the screen asked for is enough for a
        // photo check-in.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
        screen = attendanceScreen()
        click(screen, R.id.officeCheckButton)
        answerDialog(android.R.id.button2)
        answerPermission(screen, true)
        answerCamera(screen)
        assertEquals("Anda sudah berhasil absen masuk.", answerDialog())
    }

    /** What the same user does meanwhile on another phone or the web: the server changes, this phone's stored status does not. */
    private fun elsewhere(call: (APIService, String, String) -> Call<Attendance>) =
        assertTrue(call(APIClient.getClient()!!.create(APIService::class.java), User.getToken(app), User.getIMEI(app)).execute().isSuccessful)

    @Test
    fun refusedPostsShowTheServerMessage() {
        logIn("sales2")
        home()
        // marked sick elsewhere: the check-in is refused, and the screen offers its buttons again
        var screen = attendanceScreen()
        // The sick record exists only on the server, so the screen still offers check-in.
        elsewhere { api, token, imei -> api.postAttendance(token, imei, 1, Attendance.TYPE_SICK, "Demam") }
        click(screen, R.id.officeCheckButton)
        answerDialog(android.R.id.button2)
        // The refusal comes as a toast rather than a dialog, so the test waits for the toast
        // directly.
        Phone.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Anda tercatat tidak masuk hari ini", ShadowToast.getTextOfLatestToast())
        // After the refusal the overlay is hidden and the same three buttons remain.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loadingRL).visibility)
        assertEquals(listOf("Absen Masuk", "Sakit", "OFF"), buttons(screen))

        // the OFF absence is refused the same way, and its form stays open
        click(screen, R.id.officeLeaveButton)
        // The OFF button opens AbsenceActivity, whose hint reads "Keterangan OFF".
        val absence = Robolectric.buildActivity(AbsenceActivity::class.java, startedForResult(screen, AbsenceActivity::class.java)).setup().get()
        assertEquals("Keterangan OFF", absence.findViewById<TextInputLayout>(R.id.descriptionTIL).hint)
        type(absence, R.id.descriptionET, "Urusan keluarga")
        click(absence, R.id.submitButton)
        Phone.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Anda sudah absen hari ini", ShadowToast.getTextOfLatestToast())
        // A refused absence leaves its form open so the user can try again.
        assertFalse(absence.isFinishing)
    }
}
