/*
 * Lets the user fill in a form for a new store, attach a photo and a map location, and send it
 * with Store.submit. onCreate wires up the click listeners and three linked spinners: picking a
 * province fetches its cities, and picking a city fetches its districts. After each fetch a
 * placeholder with id 0 is put at the top of the list. The photo and location flows first ask for
 * runtime permissions on Android 6.0 and later, then start CameraActivity or MapsActivity with
 * request codes. onRequestPermissionsResult and onActivityResult route those results back into
 * fields shared with the send action. When the user sends, any chosen picture is shrunk and
 * recompressed into a file, then submitted with the form values.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.location.Address
import android.location.Geocoder
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.CityAdapter
import id.co.aldavio.simsalestracker.adapter.DistrictAdapter
import id.co.aldavio.simsalestracker.adapter.ProvinceAdapter
import id.co.aldavio.simsalestracker.helper.LocationHelper
import id.co.aldavio.simsalestracker.model.collection.Cities
import id.co.aldavio.simsalestracker.model.collection.Districts
import id.co.aldavio.simsalestracker.model.collection.Provinces
import id.co.aldavio.simsalestracker.model.singleton.City
import id.co.aldavio.simsalestracker.model.singleton.District
import id.co.aldavio.simsalestracker.model.singleton.Province
import id.co.aldavio.simsalestracker.model.singleton.Store
import id.co.aldavio.simsalestracker.model.singleton.User

import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_add_store.*

class AddStoreActivity : AppCompatActivity() {

    // These request codes must all differ, because onActivityResult and onRequestPermissionsResult
    // tell the flows apart only by this number.
    private val PICK_CATEGORY_REQUEST = 1001
    private val PICK_PICTURE_REQUEST = 1002
    private val ASK_STORAGE_PERMISSION_REQUEST = 1003
    private val SET_LOCATION_REQUEST = 1004
    private val ASK_FINE_LOCATION_PERMISSION_REQUEST = 1005
    private val ASK_COARSE_LOCATION_PERMISSION_REQUEST = 1006

    // These values are filled only by results from child activities. Until one arrives, an
    // untouched form submits category 0 and coordinates 0.0, 0.0.
    private var _categoryId = 0
    private var _latitude = 0.0
    private var _longitude = 0.0

    // The adapters wrap the lists below directly, so callbacks change those lists and then call
    // notifyDataSetChanged to refresh the spinners.
    private lateinit var _provinceAdapter: ProvinceAdapter
    lateinit var _cityAdapter: CityAdapter
    lateinit var _districtAdapter: DistrictAdapter

    // Once a fetch succeeds, index 0 of each list holds the placeholder, so a selected id of 0
    // means nothing has been chosen at that level.
    val _provinces = ArrayList<Province>()
    val _cities = ArrayList<City>()
    val _districts = ArrayList<District>()
    var _provinceId = 0
    var _cityId = 0
    var _districtId = 0

    // Holds the picture to upload. A camera result sets it to the file chooseImage prepared in
    // _cameraFileUri, and a gallery result to the picked URI; a cancelled pick leaves it as it was.
    // _isCamera records which case applies, so the send action knows whether it needs a new file
    // to write into.
    private var _pictureFileUri: Uri? = null
    private var _cameraFileUri: Uri? = null
    private var _isCamera = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_store)

        toolbar.title = "Tambah Toko"
        // getColor(int, Theme) exists only from API 23, so older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The empty picture area is as wide as the screen and half as tall. For example, a display
        // 1080 px wide gives a 1080 by 540 layout.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val width = size.x
        val height = (Store.PICTURE_HEIGHT_RATIO * width) / Store.PICTURE_WIDTH_RATIO
        var parms = RelativeLayout.LayoutParams(width, height)
        noPictureRL!!.layoutParams = parms

        // The empty and the filled picture areas open the same picker. On Android 6.0 and later,
        // storage write permission is asked for first, and onRequestPermissionsResult calls
        // chooseImage once it is granted.
        noPictureRL!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this@AddStoreActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@AddStoreActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            ASK_STORAGE_PERMISSION_REQUEST)
                    } else {
                        chooseImage()
                    }
                } else {
                    chooseImage()
                }
            }

        })

        pictureRL!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this@AddStoreActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@AddStoreActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            ASK_STORAGE_PERMISSION_REQUEST)
                    } else {
                        chooseImage()
                    }
                } else {
                    chooseImage()
                }
            }

        })

        // The chosen category comes back through onActivityResult as an id and a name.
        categoryET!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                startActivityForResult(Intent(this@AddStoreActivity,
                    StoreCategorySelectorActivity::class.java), PICK_CATEGORY_REQUEST)
            }

        })
        
        // The adapters are built before the spinners receive them and before Provinces.fetch runs,
        // because its callback uses _provinceAdapter.
        _provinceAdapter = ProvinceAdapter(this, android.R.layout.simple_spinner_item, _provinces)
        _cityAdapter = CityAdapter(this, android.R.layout.simple_spinner_item, _cities)
        _districtAdapter = DistrictAdapter(this, android.R.layout.simple_spinner_item, _districts)

        provinceSpinner!!.adapter = _provinceAdapter
        // Choosing a province resets the city id and empties the city list before fetching cities
        // for the new province, so cities from a previous province never stay listed.
        provinceSpinner!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                _provinceId = _provinces[position].id
                _cityId = 0
                _cities.clear()
                // The fetch also runs when the placeholder with id 0 is selected; whatever comes
                // back fills the list.
                Cities.fetch(this@AddStoreActivity, _provinceId, object: Cities.OnFetchListener{
                    override fun onSuccess(cities: ArrayList<City>) {
                        _cities.addAll(cities)

                        // The placeholder goes in at index 0 after the fetched cities are added,
                        // so the first row reads as a prompt and carries id 0. The success
                        // callback then selects that row.
                        val city = City()
                        city.id = 0
                        city.name = "Pilih Kota"
                        _cities.add(0, city)
                        _cityAdapter.notifyDataSetChanged()
                        citySpinner!!.setSelection(0)
                    }

                    // A 401 status logs the user out through User.logout. Any other error is only
                    // shown as a toast, and the list stays empty.
                    override fun onError(statusCode: Int, message: String) {
                        if (statusCode == 401) {
                            User.logout(this@AddStoreActivity)
                        } else {
                            Toast.makeText(this@AddStoreActivity, message, Toast.LENGTH_LONG).show()
                        }
                    }

                })
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        citySpinner!!.adapter = _cityAdapter
        // Works like the province listener one level down: a city change clears the districts and
        // fetches them again for _cityId.
        citySpinner!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                _cityId = _cities[position].id
                _districtId = 0
                _districts.clear()
                Districts.fetch(this@AddStoreActivity, _cityId, object: Districts.OnFetchListener{
                    override fun onSuccess(districts: ArrayList<District>) {
                        _districts.addAll(districts)

                        val district = District()
                        district.id = 0
                        district.name = "Pilih Kecamatan"
                        _districts.add(0, district)
                        _districtAdapter.notifyDataSetChanged()
                        districtSpinner!!.setSelection(0)
                    }

                    override fun onError(statusCode: Int, message: String) {
                        if (statusCode == 401) {
                            User.logout(this@AddStoreActivity)
                        } else {
                            Toast.makeText(this@AddStoreActivity, message, Toast.LENGTH_LONG).show()
                        }
                    }

                })
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        districtSpinner!!.adapter = _districtAdapter
        districtSpinner!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The district is the last level of the chain, so choosing one only records its id
                // and fetches nothing.
                _districtId = _districts[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        // Only the province list is loaded up front; the city and district lists fill in as
        // selections are made.
        Provinces.fetch(this, object: Provinces.OnFetchListener{
            override fun onSuccess(provinces: ArrayList<Province>) {
                _provinces.addAll(provinces)

                val province = Province()
                province.id = 0
                province.name = "Pilih Propinsi"
                _provinces.add(0, province)
                _provinceAdapter.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                if (statusCode == 401) {
                    User.logout(this@AddStoreActivity)
                } else {
                    Toast.makeText(this@AddStoreActivity, message, Toast.LENGTH_LONG).show()
                }
            }

        })

        // Fine and coarse location permission are asked for one at a time. Each grant continues in
        // onRequestPermissionsResult, and MapsActivity opens once the checks have been passed.
        locationTV!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this@AddStoreActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@AddStoreActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            ASK_FINE_LOCATION_PERMISSION_REQUEST)
                    } else if (ContextCompat.checkSelfPermission(this@AddStoreActivity,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@AddStoreActivity,
                            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                            ASK_COARSE_LOCATION_PERMISSION_REQUEST)
                    } else {
                        startActivityForResult(Intent(this@AddStoreActivity, MapsActivity::class.java),
                            SET_LOCATION_REQUEST)
                    }
                } else {
                    startActivityForResult(Intent(this@AddStoreActivity, MapsActivity::class.java),
                        SET_LOCATION_REQUEST)
                }
            }

        })
    }

    // Inflates the menu that holds the send action handled in onOptionsItemSelected.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_store, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_send_store -> {
                // Declared outside the try so that finally can close the stream even when decoding
                // or compressing throws.
                var fOut: FileOutputStream? = null
                try {
                    // The picture step runs only when a picture has been chosen. If it fails, a
                    // toast reports it, but the submit below still goes ahead.
                    if (_pictureFileUri != null) {
                        //Here we reduce the picture with a guaranteed level of quality
                        var b: Bitmap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(contentResolver, _pictureFileUri), Store.PICTURE_DIMENSION_WIDTH, Store.PICTURE_DIMENSION_HEIGHT) //Setting width & height to reduce the file
                        // A gallery pick is a content URI, not a file path, so a new file from
                        // User.getPictureCameraFileUri becomes the destination. For a camera shot,
                        // the captured file is overwritten with the reduced copy.
                        if (!_isCamera) {
                            _pictureFileUri = User.getPictureCameraFileUri(this@AddStoreActivity, false)
                        }
                        fOut = FileOutputStream(_pictureFileUri!!.path) // Create a new file output stream with the picture URI as destination
                        // Quality 40 on the 0 to 100 JPEG scale trades detail for a smaller
                        // upload.
                        b.compress(Bitmap.CompressFormat.JPEG, 40, fOut) //Write the compressed picture to this new file
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Tidak dapat menyimpan gambar", Toast.LENGTH_SHORT).show() // In case of failure, notify the user
                    Log.e("Camera Error", e.localizedMessage)
                } finally {
                    // The close is wrapped on its own, so a failure to close is logged without
                    // hiding how the compression went.
                    try {
                        fOut?.close()
                    } catch (e: IOException) {
                        Toast.makeText(this, "Camera Error", Toast.LENGTH_SHORT).show()
                        Log.e("Camera Error", e.localizedMessage)
                    }
                }

                // Two locations are sent: _latitude and _longitude from the map pick, and house
                // coordinates read from LocationHelper.
                val houseLatitude = LocationHelper.getLatitude(this)
                val houseLongitude = LocationHelper.getLongitude(this)
                val storeName = nameET!!.text.toString()
                val storeOwnerName = ownerNameET!!.text.toString()
                val phone = phoneET!!.text.toString()
                val mobilePhone = mobilePhoneET!!.text.toString()
                val storeDescription = descriptionET!!.text.toString()
                val address = addressET!!.text.toString()
                val addressDescription = addressDescriptionET!!.text.toString()

                // The submit is asynchronous. The activity closes only on success, while an error
                // leaves the form filled in so the user can send again.
                Store.submit(this, storeName, storeOwnerName, phone, mobilePhone, _latitude,
                    _longitude, houseLatitude, houseLongitude, _categoryId, storeDescription,
                    _provinceId, _cityId, _districtId, address, addressDescription,
                    _pictureFileUri, object: Store.OnSubmitListener {
                    override fun onSuccess(store: Store) {
                        Toast.makeText(this@AddStoreActivity, "Store submitted", Toast.LENGTH_LONG).show()
                        finish()
                    }

                    override fun onError(statusCode: Int, message: String) {
                        Toast.makeText(this@AddStoreActivity, message, Toast.LENGTH_LONG).show()
                    }

                })

                // Returning true marks the send action as handled, so the event is not passed on
                // to the superclass.
                true
            }
            // The toolbar's up arrow, enabled in onCreate, simply closes the screen without
            // saving.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Results are matched by request code, and only RESULT_OK results change any state.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_CATEGORY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    _categoryId = data.getIntExtra("id", 0)
                    categoryET!!.setText(data.getStringExtra("name"))
                }
            }
        } else if (requestCode == PICK_PICTURE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A result with no data is treated as a camera capture, which was written to the
                // URI that chooseImage prepared. A result with data carries the URI of an image
                // picked elsewhere.
                if (data != null) {
                    _pictureFileUri = data.data
                    _isCamera = false
                } else {
                    _pictureFileUri = _cameraFileUri
                    _isCamera = true
                }

                // Swaps the empty placeholder for the preview area and sizes it like onCreate
                // does: full width and half that height.
                noPictureRL!!.visibility = View.GONE
                pictureRL!!.visibility = View.VISIBLE
                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)

                val width = size.x
                val height = (Store.PICTURE_HEIGHT_RATIO * width) / Store.PICTURE_WIDTH_RATIO
                var parms = RelativeLayout.LayoutParams(width, height)
                pictureRL!!.layoutParams = parms

                // extractThumbnail scales and center-crops the decoded image to exactly the
                // preview size.
                val bitmap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(contentResolver, _pictureFileUri), width, height)
                pictureIV!!.setImageBitmap(bitmap)
            }
        } else if (requestCode == SET_LOCATION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The coordinates come from the "latitude" and "longitude" extras that
                    // MapsActivity returns.
                    _latitude = data.extras.getDouble("latitude")
                    _longitude = data.extras.getDouble("longitude")

                    // Reverse geocoding asks for at most one match and copies its first address
                    // line into the address field. Without a network or a match, the field keeps
                    // what the user typed.
                    val geocoder = Geocoder(this)
                    val addresses : List<Address>? = try {
                        geocoder.getFromLocation(
                            _latitude,
                            _longitude,
                            1)
                    } catch (e: IOException) {
                        null
                    }

                    if (addresses != null && addresses.isNotEmpty()) {
                        addressET!!.setText(addresses[0].getAddressLine(0))
                    }
                    locationTV!!.setTextColor(Color.BLUE)
                    locationTV!!.text = "Location has been set"
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A storage grant goes straight on to chooseImage; a denial leaves the screen unchanged.
        if (requestCode == ASK_STORAGE_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseImage()
            }
        } else if (requestCode == ASK_FINE_LOCATION_PERMISSION_REQUEST) {
            // Once fine location is granted, coarse location is asked for if it is still missing;
            // otherwise the map opens. This keeps the same order as the click handler.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this@AddStoreActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@AddStoreActivity,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        ASK_COARSE_LOCATION_PERMISSION_REQUEST)
                } else {
                    startActivityForResult(Intent(this@AddStoreActivity, MapsActivity::class.java),
                        SET_LOCATION_REQUEST)
                }
            }
        } else if (requestCode == ASK_COARSE_LOCATION_PERMISSION_REQUEST) {
            // This is the last step of the location permission chain, and it leads to
            // MapsActivity.
            startActivityForResult(Intent(this@AddStoreActivity, MapsActivity::class.java),
                SET_LOCATION_REQUEST)
        }
    }

    // A new destination file is prepared before CameraActivity starts, and its URI is passed as
    // the "imageUri" string extra. The result comes back under PICK_PICTURE_REQUEST.
    private fun chooseImage() {
        _cameraFileUri = User.getPictureCameraFileUri(this@AddStoreActivity, false)
        val intent = Intent(this@AddStoreActivity, CameraActivity::class.java)
        intent.putExtra("imageUri", _cameraFileUri.toString())
        startActivityForResult(intent, PICK_PICTURE_REQUEST)
    }

}
