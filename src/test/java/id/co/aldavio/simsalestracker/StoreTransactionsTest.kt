/*
 * Drives the transaction screens opened from the store menu, end to end under Robolectric. Each
 * test starts from a reset server with sales1 logged in and checked in. Tests move between screens
 * through fromStore and start, which read the intent the previous screen fired and build the next
 * activity from it. returnTo carries a finished screen's result back to its caller. Input goes
 * through type, which drops focus so the screen reads the value, and photos go through takePhoto
 * and jpeg. Blocks synchronized on Phone.server hold the server's answers, so a test can act while
 * a fetch is still outstanding.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Customer
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import id.co.aldavio.simsalestracker.model.singleton.DocumentationTransaction
import id.co.aldavio.simsalestracker.model.singleton.Order
import id.co.aldavio.simsalestracker.model.singleton.OrderDetail
import id.co.aldavio.simsalestracker.model.singleton.OrderTransaction
import id.co.aldavio.simsalestracker.model.singleton.Survey
import id.co.aldavio.simsalestracker.model.singleton.SurveyStore
import id.co.aldavio.simsalestracker.model.singleton.User
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.FileOutputStream

/** Jobs 19-25: the screens StoreActivity's menu opens for sales1's assignment 1 (store 1). */
@RunWith(RobolectricTestRunner::class)
class StoreTransactionsTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test. Phone.setUp resets the server, so numbers such as ORD-00002 or a
     * list count of 1 always start from the server's own seed data.
     */
    @Before
    fun checkIn() {
        Phone.setUp()
        Phone.logIn()
        // sales1's job checks in at a store with location and photo
        val photo = User.getPictureCameraFileUri(app, false)!!
        // The photo file must exist at the uri before Attendance.post sends it, so a small JPEG is
        // written there first.
        jpeg(photo)
        var done = false
        Attendance.post(app, 2, 1, -6.2, 106.8166, photo, object : Attendance.OnPostListener {
            override fun onSuccess(status: Int) { done = true }
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        })
        // Nothing in a test may start before the check-in has been answered. An error answer fails
        // the test through the listener's AssertionError.
        Phone.waitUntil { done }
    }

    @Test
    fun orderTransactions() {
        // Tile 0 of the store menu opens the order list. The other tests use tile 1 for inventory,
        // 2 for competitor, 3 for documentation, 4 for surveys and 5 for store customers.
        val list = fromStore(0, OrderTransactionsActivity::class.java)
        val orders = list.findViewById<RecyclerView>(R.id.orderRV)
        // A count of 1 is the single order the server holds for the assignment after reset. Later
        // asserts count on top of it.
        Phone.waitUntil { orders.adapter!!.itemCount == 1 }

        list.findViewById<View>(R.id.orderFAB).performClick()
        val order = start(list, OrderTransactionActivity::class.java)
        order.findViewById<View>(R.id.addOrderButton).performClick()
        val rows = order.findViewById<RecyclerView>(R.id.orderRV)
        // A new row's product spinner fills only once the products have been fetched, so the row
        // is polled until its four items are there.
        Phone.waitUntil { Phone.row(rows, 0).findViewById<Spinner>(R.id.productSpinner).count == 4 }
        // Index 1 is the item the later asserts read back as "Aqua 600 ml Botol".
        Phone.row(rows, 0).findViewById<Spinner>(R.id.productSpinner).setSelection(1)
        // Each value goes in through type, which clears focus afterwards. The total is checked
        // right after the discount, so it must already reflect all three fields.
        type(Phone.row(rows, 0).findViewById(R.id.unitQtyET), "10")
        type(Phone.row(rows, 0).findViewById(R.id.boxQtyET), "2")
        type(Phone.row(rows, 0).findViewById(R.id.discountET), "500")
        // Aqua: 10 x 4,000 + 2 x 85,000 - 500
        assertEquals("HARGA TOTAL : IDR 209,500", order.findViewById<TextView>(R.id.totalPriceTV).text.toString())
        Phone.row(order.findViewById(R.id.imagesRV), 0).findViewById<View>(R.id.addPictureRL).performClick()
        takePhoto(order)
        order.findViewById<View>(R.id.submitButton).performClick()
        // Order submission asks for confirmation first; confirm taps the dialog's positive button.
        confirm()
        Phone.waitUntil { order.isFinishing }
        // The order screen's result is only recorded by Robolectric, so it is handed to the list
        // by hand. Only then does the list reload and reach 2 items.
        returnTo(list, order)
        Phone.waitUntil { orders.adapter!!.itemCount == 2 }
        // Row 0 holds the newest entry: the seed order is ORD-00001 and this one is numbered
        // 00002.
        assertEquals("ORD-00002", Phone.row(orders, 0).findViewById<TextView>(R.id.noTV).text.toString())

        // Tapping a row opens the same activity class as a new entry, this time showing the saved
        // order.
        Phone.row(orders, 0).performClick()
        val shown = start(list, OrderTransactionActivity::class.java)
        val shownRows = shown.findViewById<RecyclerView>(R.id.orderRV)
        // The shown screen fills its detail rows and its products separately. Both must arrive
        // before the spinner's selection means anything.
        Phone.waitUntil { shownRows.adapter!!.itemCount == 1 && Phone.row(shownRows, 0).findViewById<Spinner>(R.id.productSpinner).count == 4 }
        assertEquals("Aqua 600 ml Botol", Phone.row(shownRows, 0).findViewById<Spinner>(R.id.productSpinner).selectedItem)
        assertEquals("10", Phone.row(shownRows, 0).findViewById<EditText>(R.id.unitQtyET).text.toString())
        assertEquals("HARGA TOTAL : IDR 209,500", shown.findViewById<TextView>(R.id.totalPriceTV).text.toString())
        // An image list count of 2 is also what a new entry shows after one photo, as
        // photoTakenAsTheScreenIsRecreatedIsKept asserts. So the saved order came back with its
        // one photo.
        assertEquals(2, shown.findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
        // A saved order opens read-only. This screen hides submit with INVISIBLE, while the
        // inventory and competitor screens use GONE.
        assertEquals(View.INVISIBLE, shown.findViewById<View>(R.id.submitButton).visibility)
    }

    @Test
    fun inventoryTransactions() {
        val list = fromStore(1, InventoryTransactionsActivity::class.java)
        val entries = list.findViewById<RecyclerView>(R.id.inventoryRV)
        Phone.waitUntil { entries.adapter!!.itemCount == 1 }

        list.findViewById<View>(R.id.inventoryFAB).performClick()
        // submit pressed before the products have come (the server holds its answers meanwhile)
        val entry = synchronized(Phone.server) {
            start(list, InventoryTransactionActivity::class.java).also {
                it.findViewById<View>(R.id.submitButton).performClick()
                confirm()
            }
        }
        // The toast text is compared exactly as the app spells it. The screen refuses to submit
        // without a product and stays open.
        assertEquals("Product is requreid", ShadowToast.getTextOfLatestToast())
        val locations = entry.findViewById<RecyclerView>(R.id.inventoryRV)
        val product = entry.findViewById<Spinner>(R.id.productSpinner)
        // After the lock is released, the product list and the three stock location rows arrive.
        Phone.waitUntil { locations.adapter!!.itemCount == 3 && product.count == 4 }
        // Index 2 is read back later as "Teh Botol Original Kotak".
        product.setSelection(2)
        type(Phone.row(locations, 0).findViewById(R.id.unitQtyET), "24")
        type(Phone.row(locations, 0).findViewById(R.id.boxQtyET), "3")
        type(Phone.row(locations, 1).findViewById(R.id.unitQtyET), "6")
        // Each location row has its own image list. The photo here belongs to location row 1, not
        // to the entry as a whole.
        Phone.row(Phone.row(locations, 1).findViewById(R.id.imagesRV), 0).findViewById<View>(R.id.addPictureRL).performClick()
        takePhoto(entry)
        entry.findViewById<View>(R.id.submitButton).performClick()
        confirm()
        Phone.waitUntil { entry.isFinishing }
        returnTo(list, entry)
        Phone.waitUntil { entries.adapter!!.itemCount == 2 }
        assertEquals("INV-00002", Phone.row(entries, 0).findViewById<TextView>(R.id.noTV).text.toString())

        Phone.row(entries, 0).performClick()
        val shown = start(list, InventoryTransactionActivity::class.java)
        val shownLocations = shown.findViewById<RecyclerView>(R.id.inventoryRV)
        Phone.waitUntil { shownLocations.adapter!!.itemCount == 3 }
        // The saved values are read back per location row, with row 0 labelled "Gudang".
        assertEquals("Teh Botol Original Kotak", shown(shown.findViewById(R.id.productSpinner)))
        assertEquals("Gudang", Phone.row(shownLocations, 0).findViewById<TextView>(R.id.locationTV).text.toString())
        assertEquals("24", Phone.row(shownLocations, 0).findViewById<EditText>(R.id.unitQtyET).text.toString())
        assertEquals("3", Phone.row(shownLocations, 0).findViewById<EditText>(R.id.boxQtyET).text.toString())
        assertEquals("6", Phone.row(shownLocations, 1).findViewById<EditText>(R.id.unitQtyET).text.toString())
        assertEquals(2, Phone.row(shownLocations, 1).findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.submitButton).visibility)
    }

    @Test
    fun competitorTransactions() {
        val list = fromStore(2, CompetitorTransactionsActivity::class.java)
        val entries = list.findViewById<RecyclerView>(R.id.competitorRV)
        Phone.waitUntil { entries.adapter!!.itemCount == 1 }

        list.findViewById<View>(R.id.competitorFAB).performClick()
        val entry = start(list, CompetitorTransactionActivity::class.java)
        // The loading overlay must be gone as well as the products present. Before that the screen
        // may still be fetching what the add button needs; see competitorRowWaitsForTheLocations.
        Phone.waitUntil { entry.findViewById<Spinner>(R.id.productSpinner).count == 4 && entry.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        // The main price is set without moving focus, unlike the detail fields below that go
        // through type.
        entry.findViewById<EditText>(R.id.priceET).setText("3100")
        Phone.row(entry.findViewById(R.id.imagesRV), 0).findViewById<View>(R.id.addPictureRL).performClick()
        takePhoto(entry)
        // addButton appends one competitor detail row. That row carries its own name, brand,
        // price, stock rows and images.
        entry.findViewById<View>(R.id.addButton).performClick()
        val detail = Phone.row(entry.findViewById(R.id.competitorRV), 0)
        type(detail.findViewById(R.id.competitorNameET), "PT Pesaing Tiga")
        type(detail.findViewById(R.id.merkET), "Sarimi")
        type(detail.findViewById(R.id.priceET), "2750")
        val stock = Phone.row(detail.findViewById(R.id.inventoryRV), 0)
        // Index 1 of the location spinner reads back later as "Rak Display".
        stock.findViewById<Spinner>(R.id.locationSpinner).setSelection(1)
        type(stock.findViewById(R.id.unitQtyET), "12")
        type(stock.findViewById(R.id.boxQtyET), "1")
        Phone.row(detail.findViewById(R.id.imagesRV), 0).findViewById<View>(R.id.addPictureRL).performClick()
        takePhoto(entry)
        entry.findViewById<View>(R.id.submitButton).performClick()
        confirm()
        Phone.waitUntil { entry.isFinishing }
        returnTo(list, entry)
        Phone.waitUntil { entries.adapter!!.itemCount == 2 }
        assertEquals("CMP-00002", Phone.row(entries, 0).findViewById<TextView>(R.id.noTV).text.toString())

        Phone.row(entries, 0).performClick()
        val shown = start(list, CompetitorTransactionActivity::class.java)
        val details = shown.findViewById<RecyclerView>(R.id.competitorRV)
        Phone.waitUntil { details.adapter!!.itemCount == 1 }
        assertEquals("Indofood Goreng Bungkus", shown(shown.findViewById(R.id.productSpinner)))
        assertEquals("3100", shown.findViewById<EditText>(R.id.priceET).text.toString())
        assertEquals(2, shown.findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
        val shownDetail = Phone.row(details, 0)
        assertEquals("PT Pesaing Tiga", shownDetail.findViewById<EditText>(R.id.competitorNameET).text.toString())
        assertEquals("Sarimi", shownDetail.findViewById<EditText>(R.id.merkET).text.toString())
        assertEquals("2750", shownDetail.findViewById<EditText>(R.id.priceET).text.toString())
        assertEquals(2, shownDetail.findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
        val shownStock = Phone.row(shownDetail.findViewById(R.id.inventoryRV), 0)
        assertEquals("Rak Display", shown(shownStock.findViewById(R.id.locationSpinner)))
        assertEquals("12", shownStock.findViewById<EditText>(R.id.unitQtyET).text.toString())
        assertEquals(View.GONE, shown.findViewById<View>(R.id.submitButton).visibility)

        // the detail is deleted on the server: opened again, the entry has none
        shownDetail.findViewById<View>(R.id.deleteButton).performClick()
        // The row count and the overlay are both waited for, so the delete call has finished
        // before the entry is opened again.
        Phone.waitUntil { details.adapter!!.itemCount == 0 && shown.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        // The entry is reopened from the still-open list. A price of 3100 shows the entry itself
        // has loaded again, so an empty detail list means the server kept the deletion.
        Phone.row(entries, 0).performClick()
        val again = start(list, CompetitorTransactionActivity::class.java)
        Phone.waitUntil { again.findViewById<EditText>(R.id.priceET).text.toString() == "3100" }
        assertEquals(0, again.findViewById<RecyclerView>(R.id.competitorRV).adapter!!.itemCount)
    }

    @Test
    fun documentationTransactions() {
        val list = fromStore(3, DocumentationTransactionsActivity::class.java)
        val entries = list.findViewById<RecyclerView>(R.id.documentationRV)
        Phone.waitUntil { entries.adapter!!.itemCount == 1 }

        list.findViewById<View>(R.id.documentationFAB).performClick()
        val entry = start(list, DocumentationTransactionActivity::class.java)
        val category = entry.findViewById<Spinner>(R.id.categorySpinner)
        // The category spinner fills with three items once the categories have been fetched.
        Phone.waitUntil { category.count == 3 }
        // Index 2 reads back as "Kondisi Toko", both in the list row and in the shown entry.
        category.setSelection(2)
        Phone.row(entry.findViewById(R.id.documentationRV), 0).findViewById<View>(R.id.addPictureRL).performClick()
        takePhoto(entry)
        // Unlike orders, a documentation entry is sent on submit with no confirmation dialog.
        entry.findViewById<View>(R.id.submitButton).performClick()
        Phone.waitUntil { entry.isFinishing }
        returnTo(list, entry)
        Phone.waitUntil { entries.adapter!!.itemCount == 2 }
        assertEquals("Kondisi Toko", Phone.row(entries, 0).findViewById<TextView>(R.id.categoryTV).text.toString())

        Phone.row(entries, 0).performClick()
        val shown = start(list, DocumentationTransactionActivity::class.java)
        val images = shown.findViewById<RecyclerView>(R.id.documentationRV)
        // Two images again: the same count a new entry shows after its one photo.
        Phone.waitUntil { images.adapter!!.itemCount == 2 }
        assertEquals("Kondisi Toko", shown(shown.findViewById(R.id.categorySpinner)))
    }

    @Test
    fun storeSurveys() {
        val list = fromStore(4, SurveyStoresActivity::class.java)
        val surveys = list.findViewById<RecyclerView>(R.id.surveysRV)
        // Two surveys are offered for the store. Row 0's count label reads "Questions : 3",
        // matching the three rows waited for below.
        Phone.waitUntil { surveys.adapter!!.itemCount == 2 }
        assertEquals("Survei Stok Produk", Phone.row(surveys, 0).findViewById<TextView>(R.id.titleTV).text.toString())
        assertEquals("Questions : 3", Phone.row(surveys, 0).findViewById<TextView>(R.id.countTV).text.toString())

        Phone.row(surveys, 0).performClick()
        val survey = start(list, SurveyStoreActivity::class.java)
        val questions = survey.findViewById<RecyclerView>(R.id.surveyRV)
        Phone.waitUntil { questions.adapter!!.itemCount == 3 }
        assertEquals("Produk apa saja yang anda jual?", Phone.row(questions, 1).findViewById<TextView>(R.id.questionTV).text.toString())
        // Question 0 takes free text. Question 1 has checkboxes, of which options 0 and 2 are
        // ticked; question 2 has radio buttons, of which option 1 is picked.
        Phone.row(questions, 0).findViewById<EditText>(R.id.answerET).setText("Tambah stok kopi")
        Phone.row(Phone.row(questions, 1).findViewById(R.id.optionRV), 0).findViewById<View>(R.id.optionCB).performClick()
        Phone.row(Phone.row(questions, 1).findViewById(R.id.optionRV), 2).findViewById<View>(R.id.optionCB).performClick()
        Phone.row(Phone.row(questions, 2).findViewById(R.id.optionRV), 1).findViewById<View>(R.id.optionRB).performClick()
        // Each checkbox row is fetched again through Phone.row, which scrolls to it. The ticks
        // must survive rebinding as the list scrolls.
        assertEquals(listOf(true, false, true), (0..2).map { Phone.row(Phone.row(questions, 1).findViewById(R.id.optionRV), it).findViewById<CheckBox>(R.id.optionCB).isChecked })
        // The survey is sent from its menu. On success the screen finishes with RESULT_OK.
        shadowOf(survey).clickMenuItem(R.id.action_submit_survey)
        Phone.waitUntil { survey.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(survey).resultCode)
        var answers = -1
        // The survey is fetched again through the app's own model, and its answerCount shows the
        // server stored one set of answers. The count starts at -1 so the wait can tell "no answer
        // yet" from 0.
        SurveyStore.fetch(app, 2, object : Survey.OnFetchListener {
            override fun onSuccess(survey: Survey) { answers = survey.answerCount }
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        })
        Phone.waitUntil { answers >= 0 }
        assertEquals(1, answers)
    }

    @Test
    fun storeCustomers() {
        val list = fromStore(5, CustomerStoresActivity::class.java)
        val customers = list.findViewById<RecyclerView>(R.id.customersRV)
        Phone.waitUntil { customers.adapter!!.itemCount == 2 }
        // Typing into the search field filters without a search key. "kasir" leaves one customer,
        // and clearing the text brings both back.
        list.findViewById<EditText>(R.id.searchET).setText("kasir")
        Phone.waitUntil { customers.adapter!!.itemCount == 1 }
        assertEquals("Lina Kusuma", profile(Phone.row(customers, 0), "Nama"))
        list.findViewById<EditText>(R.id.searchET).setText("")
        Phone.waitUntil { customers.adapter!!.itemCount == 2 }

        shadowOf(list).clickMenuItem(R.id.action_add_customer)
        val add = start(list, AddCustomerStoreActivity::class.java)
        val fields = add.findViewById<RecyclerView>(R.id.customerRV)
        // Five profile fields, one per row. They are filled by position here and later read back
        // by label through profile.
        Phone.waitUntil { fields.adapter!!.itemCount == 5 }
        // the name left empty is refused before anything is sent
        shadowOf(add).clickMenuItem(R.id.action_send_customer)
        assertEquals("Nama is required", ShadowToast.getTextOfLatestToast())
        Phone.row(fields, 0).findViewById<EditText>(R.id.customerET).setText("Dedi Kurniawan")
        Phone.row(fields, 1).findViewById<EditText>(R.id.customerET).setText("3171060606900006")
        // Row 2 is the date field: tapping it opens a DatePickerDialog instead of taking typed
        // text.
        Phone.row(fields, 2).findViewById<EditText>(R.id.customerET).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from 0, so month 5 is June. The row later reads "06 June
            // 1990".
            updateDate(1990, 5, 6)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Phone.row(fields, 3).findViewById<EditText>(R.id.customerET).setText("Manajer")
        Phone.row(fields, 4).findViewById<EditText>(R.id.customerET).setText("081234500006")
        shadowOf(add).clickMenuItem(R.id.action_send_customer)
        Phone.waitUntil { add.isFinishing }
        returnTo(list, add)
        Phone.waitUntil { customers.adapter!!.itemCount == 3 }
        val added = Phone.row(customers, 0)
        // The new customer comes back at row 0, tagged with the logged-in username.
        assertEquals("Registered by : sales1", added.findViewById<TextView>(R.id.usernameTV).text.toString())
        assertEquals("Dedi Kurniawan", profile(added, "Nama"))
        assertEquals("3171060606900006", profile(added, "No. KTP"))
        assertEquals("06 June 1990", profile(added, "Tanggal Lahir"))
        assertEquals("Manajer", profile(added, "Jabatan"))
        assertEquals("081234500006", profile(added, "Telepon"))
    }

    @Test
    fun storeCustomerOrders() {
        val customers = fromStore(5, CustomerStoresActivity::class.java)
        val rows = customers.findViewById<RecyclerView>(R.id.customersRV)
        Phone.waitUntil { rows.adapter!!.itemCount == 2 }
        // Row 1's order icon opens the orders of that store customer. That customer already has
        // one order, OCS-00001.
        Phone.row(rows, 1).findViewById<View>(R.id.orderIV).performClick()
        val list = start(customers, OrderCustomerStoresActivity::class.java)
        val orders = list.findViewById<RecyclerView>(R.id.orderRV)
        Phone.waitUntil { orders.adapter!!.itemCount == 1 }
        assertEquals("OCS-00001", Phone.row(orders, 0).findViewById<TextView>(R.id.noTV).text.toString())

        list.findViewById<View>(R.id.orderFAB).performClick()
        val order = start(list, OrderCustomerStoreActivity::class.java)
        order.findViewById<View>(R.id.addOrderButton).performClick()
        val details = order.findViewById<RecyclerView>(R.id.orderRV)
        Phone.waitUntil { Phone.row(details, 0).findViewById<Spinner>(R.id.productSpinner).count == 4 }
        // Index 3 reads back as "Kapal Api Special Mix Sachet".
        Phone.row(details, 0).findViewById<Spinner>(R.id.productSpinner).setSelection(3)
        type(Phone.row(details, 0).findViewById(R.id.unitQtyET), "20")
        type(Phone.row(details, 0).findViewById(R.id.boxQtyET), "1")
        // Kapal Api: 20 x 1,500 + 1 x 60,000
        assertEquals("HARGA TOTAL : IDR 90,000", order.findViewById<TextView>(R.id.totalPriceTV).text.toString())
        Phone.row(order.findViewById(R.id.imagesRV), 0).findViewById<View>(R.id.addPictureRL).performClick()
        takePhoto(order)
        // the discount, typed last, still has focus as Kirim is tapped
        Phone.typeInFocus(order, Phone.row(details, 0).findViewById(R.id.discountET), "3000")
        order.findViewById<View>(R.id.submitButton).performClick()
        Phone.waitUntil { order.isFinishing }
        returnTo(list, order)
        Phone.waitUntil { orders.adapter!!.itemCount == 2 }
        assertEquals("OCS-00002", Phone.row(orders, 0).findViewById<TextView>(R.id.noTV).text.toString())

        Phone.row(orders, 0).performClick()
        val shown = start(list, OrderCustomerStoreActivity::class.java)
        val shownRows = shown.findViewById<RecyclerView>(R.id.orderRV)
        Phone.waitUntil { shownRows.adapter!!.itemCount == 1 && Phone.row(shownRows, 0).findViewById<Spinner>(R.id.productSpinner).count == 4 }
        assertEquals("Kapal Api Special Mix Sachet", shown(Phone.row(shownRows, 0).findViewById(R.id.productSpinner)))
        assertEquals(listOf("20", "3000"), listOf(R.id.unitQtyET, R.id.discountET).map { Phone.row(shownRows, 0).findViewById<EditText>(it).text.toString() })
        assertEquals("HARGA TOTAL : IDR 87,000", shown.findViewById<TextView>(R.id.totalPriceTV).text.toString())
        assertEquals(2, shown.findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
        assertEquals(View.INVISIBLE, shown.findViewById<View>(R.id.submitButton).visibility)
    }

    // ---- the rules these jobs rest on

    @Test
    fun orderTotalFollowsEveryRow() {
        // The running total is checked after every change. Worked numbers: 118,000 for the first
        // row, plus 2 x 85,000 makes 288,000, clearing row 0's 3 units of 3,000 leaves 279,000,
        // and deleting row 0 (109,000) leaves 170,000.
        val list = fromStore(0, OrderTransactionsActivity::class.java)
        list.findViewById<View>(R.id.orderFAB).performClick()
        val order = start(list, OrderTransactionActivity::class.java)
        val rows = order.findViewById<RecyclerView>(R.id.orderRV)
        val total = order.findViewById<TextView>(R.id.totalPriceTV)
        order.findViewById<View>(R.id.addOrderButton).performClick()
        Phone.waitUntil { Phone.row(rows, 0).findViewById<Spinner>(R.id.productSpinner).count == 4 }
        type(Phone.row(rows, 0).findViewById(R.id.unitQtyET), "3")
        type(Phone.row(rows, 0).findViewById(R.id.boxQtyET), "1")
        type(Phone.row(rows, 0).findViewById(R.id.discountET), "1000")
        // Indofood: 3 x 3,000 + 1 x 110,000 - 1,000
        assertEquals("HARGA TOTAL : IDR 118,000", total.text.toString())
        order.findViewById<View>(R.id.addOrderButton).performClick()
        // A second row added after the products are loaded can take its selection at once, without
        // waiting again.
        Phone.row(rows, 1).findViewById<Spinner>(R.id.productSpinner).setSelection(1)
        type(Phone.row(rows, 1).findViewById(R.id.boxQtyET), "2")
        // plus Aqua: 2 x 85,000
        assertEquals("HARGA TOTAL : IDR 288,000", total.text.toString())
        // An empty quantity counts as 0 in the total, not as an error.
        type(Phone.row(rows, 0).findViewById(R.id.unitQtyET), "")
        assertEquals("HARGA TOTAL : IDR 279,000", total.text.toString())
        Phone.row(rows, 0).findViewById<View>(R.id.deleteButton).performClick()
        Phone.waitUntil { rows.adapter!!.itemCount == 1 }
        assertEquals("HARGA TOTAL : IDR 170,000", total.text.toString())
    }

    @Test
    fun pagingStopsAtTheEnd() {
        // 21 orders plus the seed order make 22, numbered ORD-00001 to ORD-00022, with the newest
        // first.
        repeat(21) { order(1) }
        val list = fromStore(0, OrderTransactionsActivity::class.java)
        val orders = list.findViewById<RecyclerView>(R.id.orderRV)
        val loading = list.findViewById<View>(R.id.loadingBottomRL)
        // The first page holds 20 rows. Scrolling to row 19, the last loaded, asks for the next
        // page, which brings the remaining 2.
        Phone.waitUntil { orders.adapter!!.itemCount == 20 }
        assertEquals("ORD-00022", Phone.row(orders, 0).findViewById<TextView>(R.id.noTV).text.toString())
        Phone.row(orders, 19)
        Phone.waitUntil { orders.adapter!!.itemCount == 22 }
        assertEquals("ORD-00001", Phone.row(orders, 21).findViewById<TextView>(R.id.noTV).text.toString())
        Phone.waitUntil { loading.visibility == View.GONE }
        // past the end no page is asked for any more (one would wait on the held server)
        synchronized(Phone.server) {
            Phone.row(orders, 0)
            Phone.row(orders, 21)
            assertEquals(View.GONE, loading.visibility)
        }
        // The count is checked again after the lock is released, so no late page arrived either.
        assertEquals(22, orders.adapter!!.itemCount)
    }

    @Test
    fun refreshAddsOnlyNewerEntries() {
        val list = fromStore(3, DocumentationTransactionsActivity::class.java)
        val entries = list.findViewById<RecyclerView>(R.id.documentationRV)
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.documentationSRL)
        Phone.waitUntil { entries.adapter!!.itemCount == 1 }
        // A refresh with nothing new must leave the single entry as it is, not doubled.
        pull(refresh)
        Phone.waitUntil { !refresh.isRefreshing }
        assertEquals(1, entries.adapter!!.itemCount)
        // Two entries are added through the app's models, as another phone would. The next refresh
        // must add just those two, each once, in the order asserted.
        documentation(2)
        documentation(3)
        pull(refresh)
        Phone.waitUntil { !refresh.isRefreshing }
        assertEquals(listOf("Kondisi Toko", "Materi Promosi", "Display Produk"),
            (0 until entries.adapter!!.itemCount).map { Phone.row(entries, it).findViewById<TextView>(R.id.categoryTV).text.toString() })
    }

    @Test
    fun competitorRowWaitsForTheLocations() {
        val list = fromStore(2, CompetitorTransactionsActivity::class.java)
        list.findViewById<View>(R.id.competitorFAB).performClick()
        // the session ends on the server: the inventory locations cannot be fetched
        Phone.server.reset()
        val entry = start(list, CompetitorTransactionActivity::class.java)
        Phone.waitUntil { entry.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        // Without locations the add button adds no detail row, instead of adding one with no stock
        // rows.
        entry.findViewById<View>(R.id.addButton).performClick()
        assertEquals(0, entry.findViewById<RecyclerView>(R.id.competitorRV).adapter!!.itemCount)
    }

    @Test
    fun photoTakenAsTheScreenIsRecreatedIsKept() {
        // The three screens with one image list are checked alike. Inventory keeps its images per
        // location row, so it is checked on its own below.
        for (cls in listOf(OrderTransactionActivity::class.java, CompetitorTransactionActivity::class.java, OrderCustomerStoreActivity::class.java)) {
            val screen = photoAcrossRecreate(cls) { Phone.row(it.findViewById(R.id.imagesRV), 0) }
            assertEquals(cls.simpleName, 2, screen.findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
        }
        val entry = photoAcrossRecreate(InventoryTransactionActivity::class.java) { Phone.row(Phone.row(it.findViewById(R.id.inventoryRV), 1).findViewById(R.id.imagesRV), 0) }
        assertEquals(2, Phone.row(entry.findViewById(R.id.inventoryRV), 1).findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
    }

    @Test
    fun refreshDuringTheFirstLoadShowsEachEntryOnce() {
        for ((cls, ids) in listOf(OrderTransactionsActivity::class.java to (R.id.orderSRL to R.id.orderRV),
                InventoryTransactionsActivity::class.java to (R.id.inventorySRL to R.id.inventoryRV),
                CompetitorTransactionsActivity::class.java to (R.id.competitorSRL to R.id.competitorRV),
                DocumentationTransactionsActivity::class.java to (R.id.documentationSRL to R.id.documentationRV))) {
            // the first page is still on its way as the user pulls
            val list = synchronized(Phone.server) {
                // The screen is built inside the lock. Its first page request then waits on the
                // server while the sleeps give it time to go out, and the pull happens while it is
                // pending.
                Robolectric.buildActivity(cls, Intent(app, cls).putExtra("assignmentId", 1)).setup().get().also {
                    Thread.sleep(200)
                    pull(it.findViewById(ids.first))
                    Thread.sleep(200)
                }
            }
            // settle waits until OkHttp has no call running and the main looper is idle, so both
            // answers have been applied before counting.
            Phone.settle()
            // Each list starts with one seed entry, so 1 means the overlapping first load and
            // refresh did not add it twice.
            assertEquals(cls.simpleName, 1, list.findViewById<RecyclerView>(ids.second).adapter!!.itemCount)
        }
    }

    @Test
    fun storeCustomerSearch() {
        for (i in 1..20) {
            var added = false
            // Each customer is sent with one profile value under profile id 1. With the two seed
            // customers this makes 22.
            Customer.submitForStore(app, 1, arrayListOf(CustomerProfile().apply { id = 1; value = "Pelanggan $i" }), object : Customer.OnSubmitListener {
                override fun onSuccess(customer: Customer) { added = true }
                override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
            })
            Phone.waitUntil { added }
        }
        val list = Robolectric.buildActivity(CustomerStoresActivity::class.java, Intent(app, CustomerStoresActivity::class.java).putExtra("storeId", 1)).setup().get()
        val customers = list.findViewById<RecyclerView>(R.id.customersRV)
        val search = list.findViewById<EditText>(R.id.searchET)
        Phone.settle()
        // only the last query's rows
        Phone.searchQuickly(search, "k", "ka", "kasir")
        Phone.settle()
        assertEquals(listOf("Lina Kusuma"), (0 until customers.adapter!!.itemCount).map { profile(Phone.row(customers, it), "Nama") })
        // a search that finds nothing doesn't stop the paging of the next one
        search.setText("tidak ada")
        Phone.settle()
        search.setText("")
        Phone.settle()
        Phone.row(customers, 19)
        Phone.settle()
        assertEquals(22, customers.adapter!!.itemCount)
    }

    // ---- entries made elsewhere (another phone of the same user), through the app's own models

    private fun order(productId: Int) {
        // Builds an order with one detail of 1 unit and submits it for assignment 1 through the
        // model, bypassing the screens. The test fails on an error answer.
        var done = false
        OrderTransaction().apply {
            details.add(OrderDetail().apply { product.id = productId; unitQty = 1 })
        }.submit(app, 1, object : Order.OnSubmitListener {
            override fun onSuccess() { done = true }
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        })
        Phone.waitUntil { done }
    }

    private fun documentation(categoryId: Int) {
        var done = false
        // Same as order, for a documentation entry carrying only a category id.
        DocumentationTransaction().apply { category.id = categoryId }.submit(app, 1, object : DocumentationTransaction.OnSubmitListener {
            override fun onSuccess() { done = true }
            override fun onError(statusCode: Int, message: String) = throw AssertionError(message)
        })
        Phone.waitUntil { done }
    }

    // ---- the user's hands and the phone's parts

    /** Opens store 1's screen, taps its menu tile at [tile] and starts the screen it names. */
    private fun <T : Activity> fromStore(tile: Int, cls: Class<T>): T {
        // Store 1's screen is built directly. The tiles are tapped only once its loading overlay
        // is gone.
        val store = Robolectric.buildActivity(StoreActivity::class.java,
            Intent(app, StoreActivity::class.java).putExtra("storeId", 1)).setup().get()
        Phone.waitUntil { store.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        Phone.row(store.findViewById(R.id.storeRV), tile).performClick()
        return start(store, cls)
    }

    /** Starts the screen [from] asked for, with the intent it built. */
    private fun <T : Activity> start(from: Activity, cls: Class<T>): T {
        // nextStartedActivity takes the intent off Robolectric's queue, so each started screen can
        // be picked up once. The class check fails early if a tap opened something else.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Hands the result [done] finished with back to the screen that started it. */
    private fun returnTo(caller: Activity, done: Activity) {
        // Passes along whichever result code and data the finished screen set, including none.
        shadowOf(caller).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
    }

    /** Taps [addPicture] on a new entry of [cls]; the screen is recreated (a rotation) while the camera is open. */
    private fun <T : Activity> photoAcrossRecreate(cls: Class<T>, addPicture: (T) -> View): T {
        // Both ids are put on the intent so the same helper serves the assignment screens and the
        // store customer order screen.
        val controller = Robolectric.buildActivity(cls, Intent(app, cls).putExtra("assignmentId", 1).putExtra("customerStoreId", 1)).setup()
        addPicture(controller.get()).findViewById<View>(R.id.addPictureRL).performClick()
        val camera = shadowOf(controller.get()).nextStartedActivity
        // The photo file is written before recreate, as the camera would have saved it while the
        // screen was away.
        jpeg(Uri.parse(camera.getStringExtra("imageUri")))
        // as on a phone, the photo reaches the new screen before any of its fetches have come back
        synchronized(Phone.server) {
            // recreate builds a new activity. Delivering the result to it while the lock still
            // holds its fetches means the photo arrives before any fetched data can overwrite the
            // image list.
            controller.recreate()
            shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null)
        }
        Phone.settle()
        return controller.get()
    }

    /** Types into a field that the screen reads when the user moves on. */
    private fun type(field: EditText, text: String) {
        // Focus is taken and then cleared, so a screen that reads fields on focus loss sees the
        // new text.
        field.requestFocus()
        field.setText(text)
        field.clearFocus()
    }

    /** What a spinner shows as its choice. */
    private fun shown(spinner: Spinner): String {
        // The selected view exists only after the spinner has laid out. If it is not itself a
        // TextView, the standard android.R.id.text1 inside it is read.
        Phone.waitUntil { spinner.selectedView != null }
        val view = spinner.selectedView
        return ((view as? TextView) ?: view.findViewById(android.R.id.text1)).text.toString()
    }

    /** The value a customer row shows under [label]. */
    private fun profile(customer: View, label: String): String {
        val profiles = customer.findViewById<RecyclerView>(R.id.customerRV)
        // first throws if no row has the label, so a missing profile field fails the test.
        val at = (0 until profiles.adapter!!.itemCount).first { Phone.row(profiles, it).findViewById<TextView>(R.id.labelTV).text == label }
        return Phone.row(profiles, at).findViewById<TextView>(R.id.valueTV).text.toString()
    }

    /** The user's pull-to-refresh: the spinner shows and the layout calls its listener (the gesture's own
     *  animation, which makes that call, runs only while drawing). */
    private fun pull(layout: SwipeRefreshLayout) {
        // isRefreshing is set first, so tests can wait for the screen to clear it as its sign that
        // the refresh finished.
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's follow-up work is posted to the main looper, and idling runs it before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the camera screen as a phone would: a JPEG where "imageUri" says, then RESULT_OK. */
    private fun takePhoto(activity: Activity) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, intent.component!!.className)
        jpeg(Uri.parse(intent.getStringExtra("imageUri")))
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        // A condition that is already true makes waitUntil run exactly one 50 ms pass of the main
        // looper. That lets the screen take in the returned photo.
        Phone.waitUntil { true }
    }

    /**
     * Writes a 64 x 48 JPEG at quality 90 to the uri's file path, so it works only for uris that
     * carry a file path.
     */
    private fun jpeg(uri: Uri) = FileOutputStream(uri.path!!).use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
}
