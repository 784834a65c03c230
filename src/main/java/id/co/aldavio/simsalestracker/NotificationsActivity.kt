/*
 * Shows the user's notifications as a list that grows as the user scrolls down, with
 * pull-to-refresh to add newer items at the top. Both load paths fill one shared list that the
 * adapter displays. The flags _updating and _reachLast stop loads from overlapping and stop
 * loading past the end. Tapping an item marks it with status 2 and saves it. It then opens the
 * attendance screen if attendance is still required, otherwise an assignment or survey screen.
 */
package id.co.aldavio.simsalestracker

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import id.co.aldavio.simsalestracker.adapter.NotificationAdapter
import id.co.aldavio.simsalestracker.model.collection.Notifications
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.Notification
import id.co.aldavio.simsalestracker.model.singleton.User

import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity : AppCompatActivity() {
    // Assigned in onCreate before the RecyclerView is set up; the click listener also calls it to
    // redraw.
    private lateinit var _adapter: NotificationAdapter
    // Shared with the scroll listener, which reads its child count and first visible position to
    // decide when to load more.
    private val _manager = LinearLayoutManager(this)
    // The single backing list for the adapter; refreshUp inserts at index 0, refreshDown appends
    // at the end.
    private val _notifications = ArrayList<Notification>()
    // True while a load is in flight, so scrolling cannot start a second refreshDown on top of it.
    private var _updating = false
    // Set when a page comes back empty or a downward load fails; only a successful refreshUp
    // clears it.
    private var _reachLast = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        toolbar.title = "Notifications"
        // The two-argument getColor is used from API 23 on; older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white, null))
        } else {
            toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        _adapter = NotificationAdapter(_notifications, object : NotificationAdapter.OnItemClickListener {
            override fun onClick(notification: Notification) {
                // Sets status 2 and saves the clicked object, then gives the list entry with the
                // same id status 2 and redraws, stopping at the first match.
                notification.status = Notification.STATUS_READ
                notification.save(this@NotificationsActivity)
                for (i in 0.._notifications.size - 1) {
                    if (notification.id == _notifications[i].id) {
                        _notifications[i].status = Notification.STATUS_READ
                        _adapter.notifyDataSetChanged()
                        break
                    }
                }

                val job = Job()
                // Configuration is read from preferences to decide whether attendance must come
                // first.
                job.configuration.loadPref(this@NotificationsActivity)
                val intent: Intent
                // Attendance must be recorded first when it requires a picture or a location
                if (Attendance.getStatus(this@NotificationsActivity) == Attendance.STATUS_NOT_LOGIN &&
                    (
                            job.configuration.attendanceOfficeInPicture == "1" ||
                                    job.configuration.attendanceOfficeInGeolocation == "1"
                            )
                ) {
                    intent = Intent(this@NotificationsActivity, AttendanceActivity::class.java)
                } else {
                    // Type 1 opens assignments; every other type opens surveys.
                    if (notification.type == Notification.TYPE_ASSIGNMENT) {
                        intent = Intent(this@NotificationsActivity, AssignmentActivity::class.java)
                    } else {
                        intent = Intent(this@NotificationsActivity, SurveysActivity::class.java)
                    }
                }
                startActivity(intent)
            }
        })
        notificationRV.adapter = _adapter
        notificationRV.layoutManager = _manager
        notificationRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = _manager.childCount
                val totalItemCount = _manager.getItemCount()
                val pastVisiblesItems = _manager.findFirstVisibleItemPosition()
                // Loads when the user is within five items of the end, e.g. 10 visible, first
                // visible 35, total 50 gives 45 >= 45.
                if (visibleItemCount + pastVisiblesItems >= totalItemCount - 5) {
                    if (!_updating && !_reachLast) {
                        refreshDown()
                    }
                }
            }
        })
        notificationSRL.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshUp()
            }
        })
        // The list is empty here, so the first page is requested from offset 0.
        refreshDown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    private fun refreshUp() {
        _updating = true
        // Offset 0 always fetches the newest page, whatever has been loaded already.
        Notifications.load(this, 0, object : Notifications.OnLoadListener {
            override fun onSuccess(notifications: ArrayList<Notification>) {
                // Prepend only the items newer than the current first one
                val lastId = if (_notifications.size > 0) _notifications.get(0).id!! else 0
                val newItems = notifications.takeWhile { i -> i.id != lastId }
                var index = 0
                for (item in newItems) {
                    _notifications.add(index, item)
                    index++
                }

                _updating = false
                // Lets scrolling load further pages again after a refresh.
                _reachLast = false
                notificationSRL.isRefreshing = false
                _adapter.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // On 401 the user is logged out, and _updating and the refresh spinner are left as
                // they are.
                if (statusCode == 401) {
                    User.logout(this@NotificationsActivity)
                } else {
                    Toast.makeText(this@NotificationsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    notificationSRL.isRefreshing = false
                }
            }
        })
    }

    private fun refreshDown() {
        _updating = true
        loadingBottomRL.setVisibility(View.VISIBLE)
        // The current list size is the offset, so each page continues after the items already
        // shown.
        Notifications.load(this, _notifications.size, object : Notifications.OnLoadListener {
            override fun onSuccess(notifications: ArrayList<Notification>) {
                // An empty page means no more items, so scroll-triggered loading stops.
                if (notifications.size == 0) {
                    _reachLast = true
                } else {
                    _notifications.addAll(notifications)
                }
                _updating = false
                loadingBottomRL.setVisibility(View.GONE)
                _adapter.notifyDataSetChanged()
            }

            override fun onError(statusCode: Int, message: String) {
                // Any failure also stops further scroll loading until a refreshUp succeeds.
                _reachLast = true
                if (statusCode == 401) {
                    User.logout(this@NotificationsActivity)
                } else {
                    Toast.makeText(this@NotificationsActivity, message, Toast.LENGTH_LONG).show()
                    _updating = false
                    loadingBottomRL.setVisibility(View.GONE)
                }
            }
        })
    }

}
