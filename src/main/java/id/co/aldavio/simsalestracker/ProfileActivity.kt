/*
 * Shows the signed-in user's profile. onCreate styles the toolbar, hides the profile panel behind
 * a loading view and requests the profile through User.profile. On success it loads the avatar as
 * a circle, fills the text fields and swaps the loading view for the panel. A 401 logs the user
 * out, and any other error shows its message and hides the loading view while the panel stays
 * hidden.
 */
package id.co.aldavio.simsalestracker

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.squareup.picasso.Picasso
import id.co.aldavio.simsalestracker.helper.ImageCircleTransform
import id.co.aldavio.simsalestracker.model.singleton.User
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        toolbar.title = "Profil"
        // The getColor overload that takes a theme exists only from API 23, so older versions use
        // the deprecated form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            @Suppress("DEPRECATION")
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The panel stays hidden until the callback fills it, so empty fields are never shown.
        loadingRL.visibility = View.VISIBLE
        profileRL.visibility = View.GONE
        User.profile(this, object : User.OnFetchProfileListener{
            override fun onSuccess(user: User) {
                // The avatar URL comes from User.getAvatarUrl with this context, not from the user
                // passed in; the launcher icon shows until the image loads.
                Picasso.get().load(User.getAvatarUrl(this@ProfileActivity)).transform(ImageCircleTransform()).placeholder(R.mipmap.ic_launcher_round).into(avatarIV)
                npoTV.text = user.npo
                usernameTV.text = user.username
                nameTV.text = user.name
                companyTV.text = user.company
                branchTV.text = user.branch
                levelTV.text = user.level
                jobTV.text = user.job
                parentLevelTV.text = user.parentLevelName
                parentTV.text = user.parentName
                loadingRL.visibility = View.GONE
                profileRL.visibility = View.VISIBLE
            }

            override fun onError(statusCode: Int, message: String) {
                if (statusCode == 401) {
                    User.logout(this@ProfileActivity)
                } else {
                    Toast.makeText(this@ProfileActivity, message, Toast.LENGTH_LONG).show()
                    loadingRL.visibility = View.GONE
                }
            }

        })
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // This return exits onOptionsItemSelected directly, so the when expression gives
                // no value on this branch.
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
