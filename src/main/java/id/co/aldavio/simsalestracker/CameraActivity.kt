/*
 * Captures a photo with the device camera, saves it as a JPEG at the path given in the "imageUri"
 * extra, and lets the user accept or retake it. onCreate picks a camera id and wires the buttons.
 * onResume calls initCamera, which opens that camera and adds an ImageSurfaceView preview into
 * cameraFL. The capture callback rotates the picture to the sensor orientation, writes the file,
 * and switches to the preview layout. Accepting returns RESULT_OK. Retaking or switching cameras
 * removes the old surface view and calls initCamera again, and onPause detaches it so onResume can
 * add a fresh one.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.ui.ImageSurfaceView
import kotlinx.android.synthetic.main.activity_camera.*
import java.io.File
import java.io.FileOutputStream

class CameraActivity : AppCompatActivity() {
    /**
     * Camera opened by initCamera; set back to null on pause, switch and retake.
     */
    var _camera: Camera? = null
    /**
     * Index passed to Camera.open; stays 0 unless a find method matches a camera with the wanted
     * facing.
     */
    var _cameraId: Int = 0
    /**
     * True only when findFrontFacingCamera chose _cameraId; decides the switch direction and the
     * 90/270 swap after capture.
     */
    var _cameraFront: Boolean = false
    var _bitmap: Bitmap? = null
    /**
     * Target chosen by the caller; its path receives the JPEG and is deleted on retake.
     */
    var _imagesFileUri: Uri? = null
    private var _surfaceView: ImageSurfaceView? = null
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private val ASK_CAMERA_PERMISSION_REQUEST: Int = 4001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        _imagesFileUri = Uri.parse(intent.getStringExtra("imageUri"))

        // The front camera is preferred at start; if none exists, _cameraId stays 0 and
        // _cameraFront stays false.
        findFrontFacingCamera()
        togglePreview(false)

        cameraButton.setOnClickListener({
            _camera!!.takePicture(null, null, object : Camera.PictureCallback {
                override fun onPictureTaken(bytes: ByteArray?, camera: Camera?) {
                    _bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.count())

                    try {
                        val info = Camera.CameraInfo()
                        Camera.getCameraInfo(_cameraId, info)

                        // Worked example: a front sensor at 270 gives (360-270)%360 = 90, which
                        // the mirror swap turns into 270. A back sensor at 90 gives (90-360)%360 =
                        // -270, because Kotlin's % keeps the dividend's sign, and rotating by -270
                        // equals rotating by +90.
                        var degree: Int
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                            degree = (360 - info.orientation) % 360
                        else
                            degree = (info.orientation - 360) % 360

                        // Front camera output is mirrored, so 90 and 270 swap
                        if (_cameraFront) {
                            if (degree == 270)
                                degree = 90
                            else if (degree == 90)
                                degree = 270
                        }

                        val matrix = Matrix()
                        matrix.postRotate(degree.toFloat())

                        // Applies the rotation while copying; for 90 or 270 degrees the new
                        // bitmap's width and height are swapped.
                        _bitmap = Bitmap.createBitmap(_bitmap, 0, 0, _bitmap!!.width, _bitmap!!.height, matrix, true)

                        // Writes at full JPEG quality over whatever is already at the caller's
                        // path.
                        val out = FileOutputStream(_imagesFileUri!!.path)
                        _bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        _bitmap!!.recycle()

                        val displayMetrics = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(displayMetrics)

                        // Fills the display width and keeps the aspect ratio, e.g. a width of 1080
                        // and a 1200x1600 image give a height of 1080*1600/1200 = 1440.
                        val params = RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.widthPixels * _bitmap!!.height / _bitmap!!.width)
                        params.addRule(RelativeLayout.CENTER_VERTICAL)

                        previewIV.layoutParams = params

                        // NO_CACHE and NO_STORE force Picasso to reread the file, because a retake
                        // writes to the same URI and a cached copy would show the old photo.
                        Picasso.get()
                                .load(_imagesFileUri)
                                .fit()
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(previewIV)
                    } catch (ex: Exception) {
                        Toast.makeText(this@CameraActivity, ex.toString(), Toast.LENGTH_LONG).show()
                    }

                    // Runs even when saving failed, so the preview layout appears after any
                    // capture.
                    togglePreview(true)
                }
            })
        })

        // If no camera with the other facing exists, _cameraId is unchanged and the same camera is
        // reopened.
        switchCameraButton.setOnClickListener({
            if (_cameraFront)
                findBackFacingCamera()
            else
                findFrontFacingCamera()

            if (_camera != null) {
                _camera = null
            }

            // The old preview must leave cameraFL before initCamera adds a new one, or two surface
            // views would stack.
            if (_surfaceView != null)
                cameraFL.removeView(_surfaceView)

            initCamera()
        })

        yesButton.setOnClickListener({
            // No data intent is returned; the caller reads the image from the URI it supplied.
            setResult(Activity.RESULT_OK)
            finish()
        })

        noButton.setOnClickListener({
            // Deletes the rejected photo, then rebuilds the live preview the same way a camera
            // switch does.
            File(_imagesFileUri!!.path).delete()

            if (_camera != null) {
                _camera = null
            }

            if (_surfaceView != null)
                cameraFL.removeView(_surfaceView)

            initCamera()

            togglePreview(false)
        })
    }

    override fun onPause() {
        super.onPause()

        if (_camera != null) {
            _camera = null
        }

        // Pairs with initCamera in onResume so cameraFL holds at most one surface view.
        if (_surfaceView != null)
            cameraFL.removeView(_surfaceView)
    }


    override fun onResume() {
        super.onResume()
        initCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            ASK_CAMERA_PERMISSION_REQUEST -> {
                // An empty result, as from an interrupted request, counts as a denial and closes
                // the activity.
                if (grantResults.count() != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initCamera()
                else
                    finish()
            }
        }
    }

    private fun initCamera() {
        // Runtime permission applies only from Marshmallow; when it is granted,
        // onRequestPermissionsResult and the onResume that follows the dialog both call initCamera
        // again, and only the first of them opens the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), ASK_CAMERA_PERMISSION_REQUEST)
        } else if (_camera == null) {
            try {
                _camera = Camera.open(_cameraId)
                // The orientation is set on the camera before the preview view is built around it.
                setCameraDisplayOrientation()
                _surfaceView = ImageSurfaceView(this, _camera!!)
                cameraFL.addView(_surfaceView)
            } catch (ex: Exception) {
                // Any failure to open or attach the camera ends the activity.
                Toast.makeText(this, "Kamera tidak tersedia", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    fun togglePreview(preview: Boolean) {
        if (preview) {
            previewRL.visibility = View.VISIBLE
            takePictureRL.visibility = View.GONE
        } else {
            previewRL.visibility = View.GONE
            takePictureRL.visibility = View.VISIBLE
        }
    }

    private fun setCameraDisplayOrientation() {
        if (_camera != null) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(_cameraId, info)

            var result: Int = 0

            // Front cameras use (360 - orientation) % 360 to offset mirroring, e.g. 270 becomes
            // 90; back cameras keep the sensor value, e.g. 90 stays 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (360 - info.orientation) % 360
            } else {
                result = (info.orientation + 360) % 360
            }

            _camera!!.setDisplayOrientation(result)
        }
    }

    /**
     * Takes the first front-facing camera; if none is found, both fields keep their values.
     */
    private fun findFrontFacingCamera() {
        val numCameras = Camera.getNumberOfCameras()

        for (i in 0 until numCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(i, info)

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                _cameraId = i
                _cameraFront = true
                break
            }
        }
    }

    /**
     * Takes the first back-facing camera; if none is found, both fields keep their values.
     */
    private fun findBackFacingCamera() {
        val numCameras = Camera.getNumberOfCameras()

        for (i in 0 until numCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(i, info)

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                _cameraId = i
                _cameraFront = false
                break
            }
        }
    }
}
