/*
 * Tests the customers list and the add-customer form as sales1. The server starts with two
 * customers: Agus Salim, registered by sales2, and Rina Marlina, registered by sales1. The
 * customers helper turns each list row into one string by scrolling it into view and reading its
 * username and its label/value profile rows, and the assertions compare these strings. The tests
 * cover listing, search, adding with validation and a date picker, a long form with recycled rows,
 * paging across searches, and fast typing.
 */
package id.co.aldavio.simsalestracker

import android.app.DatePickerDialog
import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import apistub.ApiServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import id.co.aldavio.simsalestracker.model.singleton.Customer
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 27: CustomersActivity and AddCustomerActivity, as sales1. */
@RunWith(RobolectricTestRunner::class)
class CustomersTest {

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.logIn("sales1")
    }

    /** Each customer row as the user reads it: "Registered by : x" and its label/value rows. */
    private fun customers(rv: RecyclerView): List<String> = (0 until rv.adapter!!.itemCount).map { i ->
        rv.scrollToPosition(i)
        // Scrolling does not bind the row at once, so this waits until a holder exists for
        // position i.
        Phone.waitUntil { rv.findViewHolderForAdapterPosition(i) != null }
        val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
        // Only profile rows that are laid out as children are read, in the order they are shown.
        val profiles = row.findViewById<RecyclerView>(R.id.customerRV)
        (listOf(row.findViewById<TextView>(R.id.usernameTV).text) + (0 until profiles.childCount).map { j ->
            profiles.getChildAt(j).let { "${it.findViewById<TextView>(R.id.labelTV).text}=${it.findViewById<TextView>(R.id.valueTV).text}" }
        }).joinToString("; ")
    }

    @Test
    fun customersListedSearchedAndOneAdded() {
        val list = Robolectric.buildActivity(CustomersActivity::class.java, Intent()).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.customersRV)
        // The list fills asynchronously, so nothing is compared until the first load arrives.
        Phone.waitUntil { rv.adapter!!.itemCount > 0 }
        // sales2's Agus Salim comes first and sales1's Rina Marlina second; an empty Email shows
        // as an empty value.
        assertEquals(listOf(
            "Registered by : sales2; Telepon=081234500002; Email=; Alamat=Jl. Mawar 2; Nama=Agus Salim; No. KTP=3171010202850002; Tanggal Lahir=02 February 1985",
            "Registered by : sales1; Telepon=081234500001; Email=rina@example.com; Alamat=Jl. Melati 1; Nama=Rina Marlina; No. KTP=3171010101900001; Tanggal Lahir=01 January 1990"),
            customers(rv))
        val search = list.findViewById<EditText>(R.id.searchET)
        // The lower-case "rina" matches "Rina Marlina" and leaves one row.
        search.setText("rina")
        Phone.waitUntil { rv.adapter!!.itemCount == 1 }
        assertTrue(customers(rv)[0].contains("Nama=Rina Marlina"))
        search.setText("")
        Phone.waitUntil { rv.adapter!!.itemCount == 2 }

        // The menu item is sent straight to the handler as a RoboMenuItem, with no toolbar
        // involved.
        list.onOptionsItemSelected(RoboMenuItem(R.id.action_add_customer))
        val addIntent = shadowOf(list).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddCustomerActivity::class.java, addIntent.intent).setup().get()
        Phone.waitUntil { add.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        val form = add.findViewById<RecyclerView>(R.id.customerRV)
        // Finds a form row by its TextInputLayout hint among the attached rows only, so it reaches
        // only fields that are laid out.
        fun field(name: String) = (0 until form.childCount).map { form.getChildAt(it) }
            .first { it.findViewById<TextInputLayout>(R.id.customerTIL).hint.toString() == name }.findViewById<EditText>(R.id.customerET)
        field("Nama").setText("Yusuf Hidayat")
        field("Telepon").setText("081299900001")
        // a required field left empty is refused before anything is sent
        add.onOptionsItemSelected(RoboMenuItem(R.id.action_send_customer))
        // Nama and Telepon are filled but No. KTP is empty, so the send is refused with a toast
        // and the activity stays open.
        assertEquals("No. KTP is required", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        field("No. KTP").setText("3171060606910006")
        field("Tanggal Lahir").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1991, 5, 6) }.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // DatePicker months count from 0, so updateDate(1991, 5, 6) is 6 June 1991, shown as "06
        // June 1991".
        Phone.waitUntil { field("Tanggal Lahir").text.toString() == "06 June 1991" }
        add.onOptionsItemSelected(RoboMenuItem(R.id.action_send_customer))
        Phone.waitUntil { add.isFinishing }
        shadowOf(list).receiveResult(addIntent.intent, shadowOf(add).resultCode, null)
        // Once the result is handed back, the list reloads to three rows, with the new customer at
        // the top, registered by sales1.
        Phone.waitUntil { rv.adapter!!.itemCount == 3 }
        assertEquals("Registered by : sales1; Telepon=081299900001; Email=; Alamat=; Nama=Yusuf Hidayat; No. KTP=3171060606910006; Tanggal Lahir=06 June 1991",
            customers(rv)[0])
    }

    /** A form longer than the screen: its rows are reused as the user scrolls, and each field keeps its own kind and value. */
    @Test
    fun aLongFormKeepsEachField() {
        // Reads ApiServer's private db field by reflection, so the profile definitions can be
        // changed in place before the form loads them.
        val db = ApiServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(Phone.server) as JsonObject
        // Adds eight optional profiles, with ids 7 to 14 and data_type 2; the assertions below
        // expect form positions 0 to 13.
        for (id in 7..14) db.getAsJsonArray("customer_profiles").add(JsonParser().parse("""{"id": $id, "name": "Catatan $id", "data_type": 2, "is_required": 0}"""))
        val add = Robolectric.buildActivity(AddCustomerActivity::class.java, Intent()).setup().get()
        Phone.waitUntil { add.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        val form = add.findViewById<RecyclerView>(R.id.customerRV)
        for (i in 0 until form.adapter!!.itemCount) {
            val row = Phone.row(form, i)
            val field = row.findViewById<EditText>(R.id.customerET)
            val name = row.findViewById<TextInputLayout>(R.id.customerTIL).hint.toString()
            // The Email field must have the plain text input class, even in a recycled row.
            if (name == "Email") assertEquals(InputType.TYPE_CLASS_TEXT, field.inputType and InputType.TYPE_MASK_CLASS)
            if (name != "Tanggal Lahir") {
                // a text field takes the focus and the keyboard, and opens no date picker
                assertTrue(name, field.isFocusableInTouchMode)
                // If a recycled row had kept the date field's behaviour, this click would open a
                // date picker, and the null check after the loop would catch it.
                field.performClick()
                // Position i gets "1" followed by i, so every sent value names the row it came
                // from.
                field.setText("1$i")
            }
        }
        assertNull(ShadowDialog.getLatestDialog())
        add.onOptionsItemSelected(RoboMenuItem(R.id.action_send_customer))
        Phone.waitUntil { add.isFinishing }
        val customer = db.getAsJsonArray("customers").last().asJsonObject
        // Position 0 sent "10" as the name, and position 1 sent "11" as the KTP number.
        assertEquals(listOf("10", "11"), listOf(customer.get("name").asString, customer.get("ktp").asString))
        // (3..13) gives "13" to "113": the profiles array holds the values of positions 3 to 13 in
        // form order, eleven in all. "12" is missing, so position 2 adds no value.
        assertEquals((3..13).map { "1$it" }, customer.getAsJsonArray("profiles").map { it.asJsonObject.get("value").asString })
    }

    /**
     * The search field's text is the filter of every load: typed, sent with the search key, matched in profiles; a search
     * that finds nothing doesn't stop the paging of the next one.
     */
    @Test
    fun searchFilter() {
        val app = RuntimeEnvironment.getApplication()
        for (i in 1..20) {
            val profiles = arrayListOf(CustomerProfile().apply { id = 1; value = "Pelanggan $i" }, CustomerProfile().apply { id = 2; value = "31710000000000$i" })
            var added = false
            // Each customer goes through the app's own Customer.submit and is awaited before the
            // next one, so all twenty arrive in order; an error fails the test.
            Customer.submit(app, profiles, object : Customer.OnSubmitListener {
                override fun onSuccess(customer: Customer) { added = true }
                override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
            })
            Phone.waitUntil { added }
        }
        val list = Robolectric.buildActivity(CustomersActivity::class.java, Intent()).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.customersRV)
        val search = list.findViewById<EditText>(R.id.searchET)
        Phone.settle()
        // Twenty of the twenty-two customers make up the first page.
        assertEquals(20, rv.adapter!!.itemCount)
        search.setText("tidak ada")
        Phone.settle()
        // A filter that matches nothing empties the list.
        assertEquals(0, rv.adapter!!.itemCount)
        // a profile value (the address) matches too; the search key loads the same filter again
        search.setText("MAWAR")
        Phone.settle()
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Phone.settle()
        // Only Agus Salim is left, because his address is Jl. Mawar 2 and the upper-case "MAWAR"
        // matches it.
        assertEquals(listOf("Agus Salim"), customers(rv).map { it.substringAfter("Nama=").substringBefore(";") })
        // cleared: all customers again, page after page
        search.setText("")
        Phone.settle()
        assertEquals(20, rv.adapter!!.itemCount)
        // Reading every row scrolls to the end of the first page, and that loads the next page.
        customers(rv)
        Phone.settle()
        // 22 is the twenty customers added here plus the two that were already on the server.
        assertEquals(22, rv.adapter!!.itemCount)
        // Rina Marlina comes last, at index 21.
        assertEquals("Rina Marlina", customers(rv)[21].substringAfter("Nama=").substringBefore(";"))
    }

    @Test
    fun quickTypingShowsOnlyTheLastSearch() {
        val list = Robolectric.buildActivity(CustomersActivity::class.java, Intent()).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.customersRV)
        val search = list.findViewById<EditText>(R.id.searchET)
        Phone.settle()
        // Three filters are typed in quick succession; in the end the list must show only the
        // result for "rina", with no rows from the "r" or "ri" loads.
        Phone.searchQuickly(search, "r", "ri", "rina")
        Phone.settle()
        assertEquals(listOf("Rina Marlina"), customers(rv).map { it.substringAfter("Nama=").substringBefore(";") })
    }
}
