/*
 * Tests the documentation list, the add form and the detail screen as sales1. The server starts
 * with two documentations: number 1, "Pameran produk", owned by sales2, and number 2, owned by
 * sales1. The main test fills a second page with the app's own Documentation.submit and adds one
 * entry through the form and its date and time pickers. It hands the result back so the list
 * reloads, then attaches a photo that the server keeps. The other tests check that a picked date
 * and time survive recreation and that only the owner gets the add-picture button.
 */
package id.co.aldavio.simsalestracker

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import id.co.aldavio.simsalestracker.model.singleton.Documentation
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Job 26: DocumentationsActivity, AddDocumentationActivity and DocumentationActivity, as sales1. */
@RunWith(RobolectricTestRunner::class)
class DocumentationsTest {

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.logIn("sales1")
    }

    /**
     * Scrolls the row into view, waits until it is bound and returns its title.
     */
    private fun title(rv: RecyclerView, position: Int): String {
        rv.scrollToPosition(position)
        Phone.waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.titleTV).text.toString()
    }

    @Test
    fun documentationsListedPagedAddedAndOwnerAddsPicture() {
        // 21 more of sales1's documentations, posted one by one through the app's own call, make a second page
        val app = RuntimeEnvironment.getApplication()
        // Counts the successes, so each submit is awaited before the next starts.
        var posted = 0
        for (i in 1..21) {
            // Joda months count from 1, so entry i is dated March i, 2024 at 08:00, and entry 21
            // is the latest.
            Documentation.submit(app, "Kunjungan $i", "", DateTime(2024, 3, i, 8, 0), object : Documentation.OnSubmitListener {
                override fun onSuccess() { posted++ }
                override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
            })
            Phone.waitUntil { posted == i }
        }

        val list = Robolectric.buildActivity(DocumentationsActivity::class.java, Intent()).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.documentationRV)
        Phone.waitUntil { rv.adapter!!.itemCount > 0 }
        // There are 23 documentations in all, and the first page stops at 20.
        assertEquals(20, rv.adapter!!.itemCount)
        // "Kunjungan 21" has the latest date and heads the list.
        assertEquals("Kunjungan 21", title(rv, 0))
        // scrolling near the end loads the next page
        title(rv, 19)
        // 23 is the 21 posted here plus the 2 already on the server; "Pameran produk" is last, at
        // index 22.
        Phone.waitUntil { rv.adapter!!.itemCount == 23 }
        assertEquals("Pameran produk", title(rv, 22))

        list.onOptionsItemSelected(RoboMenuItem(R.id.action_add_documentation))
        val addIntent = shadowOf(list).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddDocumentationActivity::class.java, addIntent.intent).setup().get()
        add.findViewById<EditText>(R.id.titleET).setText("Promo akhir bulan")
        add.findViewById<EditText>(R.id.descriptionET).setText("Spanduk dipasang")
        add.findViewById<EditText>(R.id.dateTimeET).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 3, 20) }.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Confirming the date opens the time picker next.
        Phone.waitUntil { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        Phone.waitUntil { true }
        // DatePicker months count from 0, so month 3 in updateDate is April, and the field reads
        // "20 April 2024 09:30".
        assertEquals("20 April 2024 09:30", add.findViewById<EditText>(R.id.dateTimeET).text.toString())
        add.findViewById<Button>(R.id.submitButton).performClick()
        Phone.waitUntil { add.isFinishing }
        shadowOf(list).receiveResult(addIntent.intent, shadowOf(add).resultCode, null)
        // After the result is handed back there are 24 entries, and the new one, dated after all
        // the March ones, is at the top.
        Phone.waitUntil { rv.adapter!!.itemCount == 24 }
        assertEquals("Promo akhir bulan", title(rv, 0))
        assertEquals("20 April 2024 09:30", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.dateTimeTV).text.toString())

        // the owner opens it and adds a picture, which the server keeps
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The detail screen is not started for a result, so nextStartedActivity is read; the same
        // intent reopens it below.
        val open = shadowOf(list).nextStartedActivity
        val doc = Robolectric.buildActivity(DocumentationActivity::class.java, open).setup().get()
        Phone.waitUntil { doc.findViewById<View>(R.id.documentationSV).visibility == View.VISIBLE }
        assertEquals("Spanduk dipasang", doc.findViewById<TextView>(R.id.descriptionTV).text.toString())
        // There are no pictures yet, so the empty message is shown.
        assertEquals(View.VISIBLE, doc.findViewById<TextView>(R.id.noImagesTV).visibility)
        doc.findViewById<Button>(R.id.addImagesButton).performClick()
        Phone.takePhoto(doc)
        Phone.waitUntil { doc.findViewById<RecyclerView>(R.id.imagesRV).adapter?.itemCount == 1 }
        assertEquals(View.GONE, doc.findViewById<TextView>(R.id.noImagesTV).visibility)
        // A fresh screen built from the same intent shows the picture again, so the picture was
        // loaded back from the server.
        val again = Robolectric.buildActivity(DocumentationActivity::class.java, open).setup().get()
        Phone.waitUntil { again.findViewById<RecyclerView>(R.id.imagesRV).adapter?.itemCount == 1 }
    }

    @Test
    fun pickedDateTimeOutlivesARotation() {
        val controller = Robolectric.buildActivity(AddDocumentationActivity::class.java, Intent()).setup()
        controller.get().findViewById<EditText>(R.id.titleET).setText("Rak baru")
        controller.get().findViewById<EditText>(R.id.dateTimeET).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 3, 20) }.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        Phone.waitUntil { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        // Recreation comes after both pickers are confirmed, so the field can only be restored
        // from saved state.
        controller.recreate()
        val add = controller.get()
        assertEquals("20 April 2024 09:30", add.findViewById<EditText>(R.id.dateTimeET).text.toString())
        add.findViewById<Button>(R.id.submitButton).performClick()
        Phone.waitUntil { add.isFinishing }
        val rv = Robolectric.buildActivity(DocumentationsActivity::class.java, Intent()).setup().get().findViewById<RecyclerView>(R.id.documentationRV)
        // There are three entries: the two already on the server plus this one, which is at the
        // top.
        Phone.waitUntil { rv.adapter!!.itemCount == 3 }
        assertEquals("Rak baru", title(rv, 0))
        assertEquals("20 April 2024 09:30", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.dateTimeTV).text.toString())
    }

    /** Documentation 1 is sales2's, 2 is sales1's: only the owner gets the button that adds a picture. */
    @Test
    fun onlyTheOwnerMayAddAPicture() {
        fun open(id: Int) = Robolectric.buildActivity(DocumentationActivity::class.java,
            Intent().putExtra("documentationId", id)).setup().get().also { doc ->
            Phone.waitUntil { doc.findViewById<View>(R.id.documentationSV).visibility == View.VISIBLE }
        }
        // Documentation 1 belongs to sales2, not to the logged-in sales1.
        val others = open(1)
        assertEquals("Pameran produk", others.findViewById<TextView>(R.id.titleTV).text.toString())
        assertEquals(View.GONE, others.findViewById<Button>(R.id.addImagesButton).visibility)
        // performClick runs the click listener even on a GONE view, so this checks that the
        // handler itself starts nothing for someone who is not the owner.
        others.findViewById<Button>(R.id.addImagesButton).performClick()
        assertNull(shadowOf(others).nextStartedActivity)
        assertEquals(View.VISIBLE, open(2).findViewById<Button>(R.id.addImagesButton).visibility)
    }
}
