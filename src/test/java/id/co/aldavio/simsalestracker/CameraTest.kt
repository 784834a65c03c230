/*
 * Drives CameraActivity with a camera shadow whose takePicture returns real JPEG bytes, so the
 * activity decodes, turns and saves an actual image. The first test runs the surface callbacks,
 * captures a photo, checks the saved file's size, confirms it and reads the activity result. The
 * second starts with the camera permission denied and checks that the preview is added once the
 * grant arrives. Each test calls Phone.setUp before it registers camera infos and builds the
 * activity.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File

/** Job 30: take a photo with the phone's camera. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraTest.PhoneCamera::class])
class CameraTest {

    /** The phone's camera: like Robolectric's, but its JPEG callback gets a JPEG (a 40x30 sensor image) as a device's does. */
    @Implements(Camera::class)
    class PhoneCamera : ShadowCamera() {
        /**
         * The Camera that this shadow backs, injected by Robolectric and passed back as the
         * callback's camera argument.
         */
        @RealObject private lateinit var device: Camera

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            val out = ByteArrayOutputStream()
            // A blank 40 by 30 bitmap saved as a JPEG at quality 90, so the image is wider than it
            // is tall and a quarter turn shows in the saved file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
            // Only the JPEG callback runs; the shutter and raw callbacks are ignored, and a null
            // jpeg callback makes the capture do nothing.
            jpeg?.onPictureTaken(out.toByteArray(), device)
        }
    }

    @Test
    fun takeAPhoto() {
        Phone.setUp()
        // the phone's two cameras, with their sensors mounted as usual
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        val file = File(RuntimeEnvironment.getApplication().externalCacheDir, "photo.jpg")
        val camera = Robolectric.buildActivity(CameraActivity::class.java, Intent().putExtra("imageUri", Uri.fromFile(file).toString())).setup().get()

        // the preview's surface comes up, as the phone's window creates it
        val surface = camera.findViewById<FrameLayout>(R.id.cameraFL).getChildAt(0) as SurfaceView
        val holder = shadowOf(surface).fakeSurfaceHolder
        // Loops over a copy of the callbacks, so a callback that adds or removes holder callbacks
        // cannot disturb the loop; after this the preview must be running.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // _camera is the activity's own Camera, so its extracted shadow shows the preview state
        // the activity set.
        assertTrue(Shadow.extract<ShadowCamera>(camera._camera).isPreviewing)

        camera.findViewById<Button>(R.id.cameraButton).performClick()
        // The confirmation layout is shown before anything is confirmed, and the file must already
        // exist for the decode below.
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.previewRL).visibility)
        // written upright: the front sensor's picture turned a quarter
        val photo = BitmapFactory.decodeFile(file.path)
        // The shadow's 40x30 image comes back as 30x40, because width and height swap under a 90
        // or 270 degree turn; a file saved without turning would fail here.
        assertEquals("30x40", "${photo.width}x${photo.height}")

        camera.findViewById<Button>(R.id.yesButton).performClick()
        assertTrue(camera.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
    }

    @Test
    fun firstRunOpensTheCameraOnceAllowed() {
        val app = Phone.setUp()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        // The permission is denied before the activity is built, so its first create and resume
        // find no camera permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val file = File(app.externalCacheDir, "photo.jpg")
        val controller = Robolectric.buildActivity(CameraActivity::class.java, Intent().putExtra("imageUri", Uri.fromFile(file).toString())).setup()
        val camera = controller.get()
        // the permission dialog covers the screen, the user allows the camera, and the screen comes back
        controller.pause()
        // The permission is granted before the callback is delivered, so any check the activity
        // makes on resume agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val request = shadowOf(camera).lastRequestedPermission
        // The callback is called by hand with the request code and permissions the activity
        // actually asked for.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.resume()
        assertFalse(camera.isFinishing)
        // The activity is not finishing and the frame has one child, so the camera preview was
        // added after the grant.
        assertEquals(1, camera.findViewById<FrameLayout>(R.id.cameraFL).childCount)
    }
}
