/*
 * Lets the user change their password by passing the raw text of the old, new and confirmation
 * fields to User.changePassword together with a listener. On success the screen closes. A 401
 * status logs the user out, and any other error shows the server message in a toast.
 */
package id.co.aldavio.simsalestracker

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Toast
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        toolbar.title = "Ganti Password"
        // From API 23 the theme-aware getColor overload is used, and older versions fall back to
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        else
            this.toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        this.submitButton
                .setOnClickListener {
                    // The values are passed exactly as typed, with no local check that the new and
                    // confirm fields match or are non-empty.
                    User.changePassword(
                            context = this,
                            oldPassword = this.oldPasswordET.text.toString(),
                            newPassword = this.newPasswordET.text.toString(),
                            confirmPassword = this.confirmPasswordET.text.toString(),
                            listener = object : User.OnChangePasswordListener{

                                override fun onSuccess() {
                                    finish()
                                }

                                override fun onError(statusCode: Int, message: String) {
                                    // 401 is treated as an expired session, so the user is logged
                                    // out instead of seeing the message.
                                    if (statusCode == 401)
                                        User.logout(this@ChangePasswordActivity)
                                    else
                                        Toast.makeText(this@ChangePasswordActivity, message, Toast.LENGTH_LONG).show()
                                }
                            }
                    )
                }

    }

    // The toolbar up arrow closes this screen the same way the back button would.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
