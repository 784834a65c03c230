/*
 * Tests a customer's order list and the order form as sales1, who is logged in by the @Before
 * step. The first test reaches the orders through the customers list and submits a new order with
 * a product row, a discount and a photo. It then reopens that order read-only. Each screen is
 * built from the intent its caller started for result, and results are handed back by hand so that
 * lists reload. The second test checks that a photo delivered after the form is recreated still
 * reaches its image list.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Job 28: OrderCustomersActivity and OrderCustomerActivity, reached from the customers list, as sales1. */
@RunWith(RobolectricTestRunner::class)
class CustomerOrdersTest {

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.logIn("sales1")
    }

    @Test
    fun customerOrdersListedNewOneSubmittedAndShownReadOnly() {
        // Rina Marlina (customer 1) is the second row of the customers list; her order button opens her orders
        val customers = Robolectric.buildActivity(CustomersActivity::class.java, Intent()).setup().get()
        val crv = customers.findViewById<RecyclerView>(R.id.customersRV)
        // The customers list loads asynchronously, so row 1 exists only once both customers have
        // arrived.
        Phone.waitUntil { crv.adapter!!.itemCount == 2 }
        Phone.row(crv, 1).findViewById<View>(R.id.orderIV).performClick()
        // Robolectric records started activities but does not launch them, so the orders screen is
        // built from the recorded intent, which carries the chosen customer.
        val orders = Robolectric.buildActivity(OrderCustomersActivity::class.java, shadowOf(customers).nextStartedActivityForResult.intent).setup().get()
        val orv = orders.findViewById<RecyclerView>(R.id.orderRV)
        Phone.waitUntil { orv.adapter!!.itemCount == 1 }
        assertEquals("OC-00001", Phone.row(orv, 0).findViewById<TextView>(R.id.noTV).text.toString())

        orders.findViewById<View>(R.id.orderFAB).performClick()
        val newIntent = shadowOf(orders).nextStartedActivityForResult.intent
        val order = Robolectric.buildActivity(OrderCustomerActivity::class.java, newIntent).setup().get()
        // a row sent before its product is chosen (the products are still loading) is refused
        order.findViewById<Button>(R.id.addOrderButton).performClick()
        order.findViewById<Button>(R.id.submitButton).performClick()
        assertEquals("Product is requreid", ShadowToast.getTextOfLatestToast())
        // The refused submit leaves the form open.
        assertFalse(order.isFinishing)

        // Aqua: 3 units at 4,000 and 1 box at 85,000, less 1,000
        val rows = order.findViewById<RecyclerView>(R.id.orderRV)
        // Four spinner entries show that the products have loaded into row 0. Index 1 is the
        // product that the read-only check later shows as Aqua 600 ml Botol.
        Phone.waitUntil { Phone.row(rows, 0).findViewById<Spinner>(R.id.productSpinner).count == 4 }
        Phone.row(rows, 0).findViewById<Spinner>(R.id.productSpinner).setSelection(1)
        for ((id, value) in listOf(R.id.unitQtyET to "3", R.id.boxQtyET to "1"))
            // Each field takes focus before its text is set, as it would when a user types.
            Phone.row(rows, 0).findViewById<EditText>(id).apply { requestFocus(); setText(value) }
        order.findViewById<Button>(R.id.addOrderButton).requestFocus()
        Phone.waitUntil { true }
        // 3 units at 4,000 plus 1 box at 85,000 is 12,000 + 85,000 = 97,000, and with one row the
        // order total is the same.
        assertEquals("IDR 97,000", Phone.row(rows, 0).findViewById<TextView>(R.id.nettPriceTV).text.toString())
        assertEquals("HARGA TOTAL : IDR 97,000", order.findViewById<TextView>(R.id.totalPriceTV).text.toString())
        val images = order.findViewById<RecyclerView>(R.id.imagesRV)
        // Row 0 of the image list is the add-picture tile, so one photo raises the count to two.
        Phone.row(images, 0).findViewById<View>(R.id.addPictureRL).performClick()
        Phone.takePhoto(order)
        Phone.waitUntil { images.adapter!!.itemCount == 2 }
        // the discount, typed last, still has focus as the order is sent
        Phone.typeInFocus(order, Phone.row(rows, 0).findViewById(R.id.discountET), "1000")
        // The saved total is 96,000, which is 97,000 less this 1,000, so submitting includes the
        // text of the discount field that still has focus.
        order.findViewById<Button>(R.id.submitButton).performClick()
        Phone.waitUntil { order.isFinishing }
        // The result is handed to the orders screen with the intent it started, and this makes the
        // screen reload its list.
        shadowOf(orders).receiveResult(newIntent, shadowOf(order).resultCode, null)
        Phone.waitUntil { orv.adapter!!.itemCount == 2 }
        // The new order is numbered OC-00002 and is listed above OC-00001.
        assertEquals("OC-00002", Phone.row(orv, 0).findViewById<TextView>(R.id.noTV).text.toString())

        // the order now held by the server opens read-only, with its row, total and photo
        Phone.row(orv, 0).performClick()
        val existing = Robolectric.buildActivity(OrderCustomerActivity::class.java, shadowOf(orders).nextStartedActivityForResult.intent).setup().get()
        // loadingRL disappears once the saved order has been loaded from the server.
        Phone.waitUntil { existing.findViewById<View>(R.id.loadingRL).visibility == View.GONE }
        val shown = Phone.row(existing.findViewById(R.id.orderRV), 0)
        assertEquals("Aqua 600 ml Botol", shown.findViewById<Spinner>(R.id.productSpinner).selectedItem)
        assertEquals(listOf("3", "1", "1000"), listOf(R.id.unitQtyET, R.id.boxQtyET, R.id.discountET).map { shown.findViewById<EditText>(it).text.toString() })
        assertEquals("HARGA TOTAL : IDR 96,000", existing.findViewById<TextView>(R.id.totalPriceTV).text.toString())
        assertEquals(2, existing.findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
        // Both action buttons are hidden but keep their space, so a saved order cannot take new
        // rows or be sent again.
        assertEquals(View.INVISIBLE, existing.findViewById<View>(R.id.addOrderButton).visibility)
        assertEquals(View.INVISIBLE, existing.findViewById<View>(R.id.submitButton).visibility)
    }

    @Test
    fun photoTakenAsTheScreenIsRecreatedIsKept() {
        // The form is built straight from an intent with customerId 1; the @Before login still
        // applies.
        val controller = Robolectric.buildActivity(OrderCustomerActivity::class.java, Intent().putExtra("customerId", 1)).setup()
        Phone.row(controller.get().findViewById(R.id.imagesRV), 0).findViewById<View>(R.id.addPictureRL).performClick()
        val camera = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // Writes a 16x16 JPEG at the path in the camera intent's imageUri extra, where a camera
        // screen would save before it returns.
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", File(Uri.parse(camera.getStringExtra("imageUri")).path!!))
        // the phone is rotated while the camera is open
        controller.recreate()
        // The result goes to the recreated instance, so the photo can only be added if the form's
        // expected image URI survived recreation.
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null)
        Phone.settle()
        // The two items are the add-picture tile and the kept photo.
        assertEquals(2, controller.get().findViewById<RecyclerView>(R.id.imagesRV).adapter!!.itemCount)
    }
}
