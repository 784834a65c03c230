package id.co.aldavio.simsalestracker

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): opens the launcher, LoginActivity, under Robolectric on a phone set up by
 * [Phone], against the server stand-in, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Phone.setUp()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Phone.waitUntil { true }
        println("SIM Sales Tracker, server stand-in at ${System.getProperty("simsalestracker.baseUrl")}")
        println(Phone.screen(activity))
    }
}
