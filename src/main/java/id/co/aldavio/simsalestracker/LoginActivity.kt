/*
 * Shows a login form, reads a device identifier once READ_PHONE_STATE is available, and sends the
 * credentials plus that identifier to User.login. On API 23 and above without the permission, the
 * identifier and the APP ID label are filled only after onRequestPermissionsResult reports a
 * grant, and a denial closes the screen. Both the keyboard action on codeET and loginButton lead
 * to attemptLogin. attemptLogin hides the form through showProgress and either opens MainActivity
 * or restores the form on error.
 */
package id.co.aldavio.simsalestracker

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import id.co.aldavio.simsalestracker.helper.Constant
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        codeET.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, actionId: Int, p2: KeyEvent?) : Boolean {
                // IME_NULL is what arrives for a hardware Enter key press, so both Enter and the
                // soft keyboard's Done action submit the form. Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    attemptLogin()
                    return true
                }

                return false
            }
        })

        // Runtime permission checks apply only from API 23 (M). On older versions the permission
        // is granted at install, so the identifier is read at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {

            // The answer comes back through onRequestPermissionsResult with
            // ASK_PHONE_STATE_REQUEST, and appIdTV stays unset until then.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), ASK_PHONE_STATE_REQUEST)
        } else {
            User.setIMEI(this, Constant.getIMEI(this))
            appIdTV.text = String.format("APP ID : %s", User.getIMEI(this))
        }

        loginButton.setOnClickListener { attemptLogin() }

        // Copies whatever User.getIMEI returns at tap time, under the clip label "APP ID".
        appIdTV.setOnClickListener {
            val cm : ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip = ClipData.newPlainText("APP ID", User.getIMEI(this))
            Toast.makeText(this, "APP ID telah di salin", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            ASK_PHONE_STATE_REQUEST -> {
                // An empty grantResults, as when the request is interrupted, is treated like a
                // denial, so the activity finishes instead of continuing without an identifier.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    User.setIMEI(this, Constant.getIMEI(this))
                    appIdTV.text = String.format("APP ID : %s", User.getIMEI(this))
                } else {
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Ties the permission dialog result back to this screen; any other request code falls
         * through the when and is ignored.
         */
        private const val ASK_PHONE_STATE_REQUEST = 110
    }

    // The form is hidden before the asynchronous login starts. Only onError brings it back,
    // because onSuccess finishes this activity after starting MainActivity.
    private fun attemptLogin() {
        showProgress(true)
        User.login(this, usernameET.text.toString(), passwordET.text.toString(), codeET.text.toString(), User.getIMEI(this), object : User.OnLoginListener {
            override fun onSuccess() {
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            }

            override fun onError(statusCode: Int, message: String) {
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
                showProgress(false)
            }
        })
    }



    // Cross-fades over config_shortAnimTime. With show=true the form goes to alpha 0 and GONE
    // while the bar goes to alpha 1 and VISIBLE, and show=false does the reverse. Visibility is
    // set up front and applied again in onAnimationEnd.
    private fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        loginLL.visibility = if (show) View.GONE else View.VISIBLE
        loginLL.animate().setDuration(shortAnimTime).alpha(
            (if (show) 0 else 1).toFloat()).setListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    loginLL.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

        loginPB.visibility = if (show) View.VISIBLE else View.GONE
        loginPB.animate().setDuration(shortAnimTime).alpha(
            (if (show) 1 else 0).toFloat()).setListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    loginPB.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }
}
