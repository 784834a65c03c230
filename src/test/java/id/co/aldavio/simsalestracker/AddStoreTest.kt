/*
 * Robolectric tests for AddStoreActivity's form and MapsActivity's point picker, run against the
 * Phone test server with Geocoder replaced by PhoneGeocoder through @Config. Real spinner
 * selection is switched on around each test so the province, city and district lists cascade as on
 * a device. form and choose wait on the entries the spinners actually render. The category
 * selector, camera and map are driven as separate activities, and their results are handed back
 * with receiveResult. send fires the toolbar's send action and returns the first toast it
 * produces.
 */
package id.co.aldavio.simsalestracker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.FileOutputStream
import java.util.Locale

/** Jobs 17 and 31: add a store (province -> city -> district, category, photo, map point) and pick a map point. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddStoreTest.PhoneGeocoder::class])
class AddStoreTest {

    /** The phone's geocoding service, which names a street for any point on land (Robolectric's own finds none);
     *  north of 6.1 S lies the sea off Jakarta, where it finds none. */
    @Implements(Geocoder::class)
    class PhoneGeocoder {
        /**
         * Worked case: -6.05 (aPointWithNoAddressKeepsTheTypedAddress) is above -6.1, so the list
         * comes back empty. -6.186 (addStore) is below it and gets the street line.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = if (latitude > -6.1) listOf() else
            listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "Jl. Kebon Sirih No. 5, Jakarta Pusat") })
    }

    @Before
    fun phone() {
        // as on a phone: a spinner reports a selection once, when it lays the selection out
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun spinners() {
        // Cleared after each test so the property does not carry into other test classes run in
        // the same process.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /**
     * Reads entries as the adapter renders them, prompts included, so a level holding only "Pilih
     * Kota" has one entry.
     */
    private fun entries(spinner: Spinner) = (0 until spinner.adapter.count).map { (spinner.adapter.getView(it, null, spinner) as TextView).text.toString() }

    /** Opens the form and waits until the province list is in and the empty city and district levels have settled. */
    private fun form(): AddStoreActivity {
        // This class's @Before does not call Phone.setUp, so the form helper does it before
        // logging in.
        Phone.setUp()
        Phone.logIn("sales1")
        val add = Robolectric.buildActivity(AddStoreActivity::class.java).setup().get()
        // Three province entries including the prompt. City and district must each hold only their
        // prompt.
        Phone.waitUntil { entries(add.spinner(R.id.provinceSpinner)).size == 3 && entries(add.spinner(R.id.citySpinner)) == listOf("Pilih Kota") &&
            entries(add.spinner(R.id.districtSpinner)) == listOf("Pilih Kecamatan") }
        return add
    }

    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)

    /** Picks an entry, and waits until the level below lists [next] and the one under that only its prompt. */
    private fun choose(add: AddStoreActivity, id: Int, position: Int, next: List<String> = listOf(), vararg below: Int) {
        // Real spinner selection applies here, so this reports a selection once the spinner lays
        // it out.
        add.spinner(id).setSelection(position)
        // With no levels below, the wait ends at once. Otherwise the first level below must list
        // next and every deeper level only its prompt, e.g. a new province clears the district to
        // size 1.
        Phone.waitUntil { below.isEmpty() || entries(add.spinner(below[0])) == next && below.drop(1).all { entries(add.spinner(it)).size == 1 } }
    }

    private fun answerCamera(activity: Activity) {
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, intent.component!!.className)
        // The camera screen is told where to write through the "imageUri" extra. A 40x30 JPEG
        // there stands for the photo taken.
        FileOutputStream(Uri.parse(intent.getStringExtra("imageUri")).path).use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Null data: the form has to read the photo from the file it named.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
    }

    private fun send(add: AddStoreActivity): String {
        // Reset so the wait below sees only a toast raised by this send.
        ShadowToast.reset()
        // Fires the toolbar's send item the way a tap would, through its menu handler.
        add.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_send_store, 0)
        Phone.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun mapOf(maps: MapsActivity): GoogleMap {
        var map: GoogleMap? = null
        (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            // The map arrives asynchronously, so the callback only stores it and the wait below
            // picks it up.
            override fun onMapReady(googleMap: GoogleMap) { map = googleMap }
        })
        Phone.waitUntil { map != null }
        return map!!
    }

    /**
     * Formats the camera target as "lat,lng", e.g. "-6.19,106.83".
     */
    private fun target(map: GoogleMap) = map.cameraPosition.target.let { "${it.latitude},${it.longitude}" }

    /**
     * A missing extra reads as 0.0, so a result without a point would show "0.0,0.0".
     */
    private fun point(maps: MapsActivity) = shadowOf(maps).resultIntent.let { "${it.getDoubleExtra("latitude", 0.0)},${it.getDoubleExtra("longitude", 0.0)}" }

    @Test
    fun addStore() {
        val add = form()
        // Position 0 is the prompt, so 1 is the first real province.
        choose(add, R.id.provinceSpinner, 1, listOf("Pilih Kota", "Jakarta Pusat", "Jakarta Selatan"), R.id.citySpinner)
        choose(add, R.id.citySpinner, 2, listOf("Pilih Kecamatan", "Kebayoran Baru", "Tebet"), R.id.districtSpinner)
        // District position 2 is "Tebet" in the list just waited for.
        choose(add, R.id.districtSpinner, 2)

        add.findViewById<EditText>(R.id.categoryET).performClick()
        val categoryRequest = shadowOf(add).nextStartedActivityForResult.intent
        val selector = Robolectric.buildActivity(StoreCategorySelectorActivity::class.java, categoryRequest).setup().get()
        Phone.waitUntil { selector.findViewById<RecyclerView>(R.id.categoryRV).adapter!!.itemCount == 3 }
        val retail = selector.findViewById<RecyclerView>(R.id.categoryRV).getChildAt(0)
        // First category row, then the first child inside its nested list.
        val minimarket = retail.findViewById<RecyclerView>(R.id.childsRV).getChildAt(0)
        assertEquals("Minimarket", minimarket.findViewById<TextView>(R.id.nameTV).text.trim())
        minimarket.findViewById<Button>(R.id.selectButton).performClick()
        // The selector's result code and intent are handed back to the form as its answer to the
        // category request.
        shadowOf(add).receiveResult(categoryRequest, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        assertEquals("Minimarket", add.findViewById<EditText>(R.id.categoryET).text.toString())

        add.findViewById<View>(R.id.noPictureRL).performClick()
        answerCamera(add)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.pictureRL).visibility)

        add.findViewById<EditText>(R.id.nameET).setText("Toko Baru Sekali")
        add.findViewById<EditText>(R.id.ownerNameET).setText("Pak Harun")
        add.findViewById<EditText>(R.id.mobilePhoneET).setText("081299990000")
        // a harmless mistake: sent before the store's point is set on the map
        assertEquals("Lokasi toko diperlukan", send(add))

        add.findViewById<TextView>(R.id.locationTV).performClick()
        val mapRequest = shadowOf(add).nextStartedActivityForResult.intent
        val maps = Robolectric.buildActivity(MapsActivity::class.java, mapRequest).setup().get()
        // The point sent back is the camera target when Set is pressed, so moving the camera
        // chooses it.
        mapOf(maps).moveCamera(CameraUpdateFactory.newLatLng(LatLng(-6.186, 106.83)))
        maps.findViewById<Button>(R.id.setButton).performClick()
        shadowOf(add).receiveResult(mapRequest, shadowOf(maps).resultCode, shadowOf(maps).resultIntent)
        assertEquals("Location has been set", add.findViewById<TextView>(R.id.locationTV).text.toString())
        // The geocoder found a street for this point, so it replaces the empty address field.
        assertEquals("Jl. Kebon Sirih No. 5, Jakarta Pusat", add.findViewById<EditText>(R.id.addressET).text.toString())

        assertEquals("Store submitted", send(add))
        // A successful send closes the form.
        assertEquals(true, add.isFinishing)

        // the new store is offered for self-assignment
        val self = Robolectric.buildActivity(SelfAssignmentActivity::class.java).setup().get()
        val list = self.findViewById<RecyclerView>(R.id.storeRV)
        // The list loads asynchronously. Row 0 must be the store just sent.
        Phone.waitUntil { list.adapter!!.itemCount > 0 }
        val row = list.getChildAt(0)
        assertEquals(listOf("Toko Baru Sekali", "Minimarket", "Jl. Kebon Sirih No. 5, Jakarta Pusat"),
            listOf(R.id.nameTV, R.id.categoryTV, R.id.addressTV).map { row.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun changingProvinceResetsCityAndDistrict() {
        val add = form()
        choose(add, R.id.provinceSpinner, 1, listOf("Pilih Kota", "Jakarta Pusat", "Jakarta Selatan"), R.id.citySpinner)
        choose(add, R.id.citySpinner, 1, listOf("Pilih Kecamatan", "Menteng", "Gambir"), R.id.districtSpinner)
        choose(add, R.id.districtSpinner, 1)

        // another province: its cities, none chosen, and no district left
        choose(add, R.id.provinceSpinner, 2, listOf("Pilih Kota", "Bandung", "Bekasi"), R.id.citySpinner, R.id.districtSpinner)
        // Both levels fall back to their prompt at position 0.
        assertEquals(0, add.spinner(R.id.citySpinner).selectedItemPosition)
        assertEquals(0, add.spinner(R.id.districtSpinner).selectedItemPosition)

        add.findViewById<View>(R.id.noPictureRL).performClick()
        answerCamera(add)
        add.findViewById<EditText>(R.id.nameET).setText("Toko Baru Sekali")
        add.findViewById<EditText>(R.id.ownerNameET).setText("Pak Harun")
        add.findViewById<EditText>(R.id.mobilePhoneET).setText("081299990000")
        // The city is back at its prompt and no map point is set either. Since the city message is
        // the one shown, the city is checked before the location.
        assertEquals("Kota diperlukan", send(add))
    }

    @Test
    fun aPointWithNoAddressKeepsTheTypedAddress() {
        val add = form()
        add.findViewById<EditText>(R.id.addressET).setText("Dermaga Muara Angke")
        add.findViewById<TextView>(R.id.locationTV).performClick()
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("latitude", -6.05).putExtra("longitude", 106.8))
        assertEquals("Location has been set", add.findViewById<TextView>(R.id.locationTV).text.toString())
        assertEquals("Dermaga Muara Angke", add.findViewById<EditText>(R.id.addressET).text.toString())
    }

    @Test
    fun aCancelledCameraLeavesNoPhoto() {
        val add = form()
        add.findViewById<View>(R.id.noPictureRL).performClick()
        // A cancelled result must leave the form with no photo, so send reports the missing photo.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Foto toko diperlukan", send(add))
    }

    @Test
    fun pickAMapPoint() {
        Phone.setUp()
        // the phone has no fix yet
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val maps = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        val map = mapOf(maps)
        // The fallback centre, at zoom 15.
        assertEquals("-6.21462,106.84513", target(map))
        assertEquals(15f, map.cameraPosition.zoom)

        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(-6.19, 106.83)))
        maps.findViewById<Button>(R.id.setButton).performClick()
        assertEquals(true, maps.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(maps).resultCode)
        // The result carries the camera target as it was when Set was pressed.
        assertEquals("-6.19,106.83", point(maps))
    }

    @Test
    fun mapFollowsTheDeviceFix() {
        Phone.setUp(-6.25, 106.9)
        val maps = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        // The map must start at the coordinates given to Phone.setUp, and Set returns them
        // unchanged.
        assertEquals("-6.25,106.9", target(mapOf(maps)))
        maps.findViewById<Button>(R.id.setButton).performClick()
        assertEquals("-6.25,106.9", point(maps))
    }
}
