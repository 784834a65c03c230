/*
 * Builds the list of home-screen shortcut menus for the current user. Each entry carries an id, an
 * Indonesian title, an icon and a click action that starts one activity. fetch loads the job
 * configuration from preferences and reads the stored attendance state. It adds attendance and
 * leave every time, overtime only in one overtime state, and the five field-work menus only when
 * the feature gate passes. The list is rebuilt on each call, so it reflects whatever state is
 * stored at that moment.
 */
package id.co.aldavio.simsalestracker.model.collection

import android.content.Context
import android.content.Intent
import id.co.aldavio.simsalestracker.AddCustomerActivity
import id.co.aldavio.simsalestracker.AddStoreActivity
import id.co.aldavio.simsalestracker.AssignmentActivity
import id.co.aldavio.simsalestracker.AttendanceActivity
import id.co.aldavio.simsalestracker.DocumentationsActivity
import id.co.aldavio.simsalestracker.LeaveActivity
import id.co.aldavio.simsalestracker.OvertimeActivity
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.SurveysActivity
import id.co.aldavio.simsalestracker.model.singleton.Attendance
import id.co.aldavio.simsalestracker.model.singleton.Job
import id.co.aldavio.simsalestracker.model.singleton.ShortcutMenu

class ShortcutMenus {

    companion object {

        @JvmStatic
        fun fetch(context: Context): ArrayList<ShortcutMenu> {

            val job = Job()
            // loadPref fills the configuration from stored preferences, and the feature gate below
            // depends on its two office-in attendance flags.
            job.configuration.loadPref(context)

            // Entries appear in the order they are added, so the insertion order here sets the
            // order callers receive.
            val menus = ArrayList<ShortcutMenu>()
            // Menu Absensi
            val menuAttendance = ShortcutMenu()
            menuAttendance.setId(ShortcutMenu.ATTENDANCE_ID)
            menuAttendance.setTitle("Absensi")
            menuAttendance.setIconResource(R.drawable.icon_attendance)
            menuAttendance.setClickListener(object : ShortcutMenu.OnClickListener {
                // The handler uses the context passed to onClick, which shadows the one given to
                // fetch, so the click does not depend on the context captured when the list was
                // built.
                override fun onClick(context: Context) =
                    context.startActivity(Intent(context, AttendanceActivity::class.java))
            })
            menus.add(menuAttendance)

            // Menu Cuti
            val menuLeave = ShortcutMenu()
            menuLeave.setId(ShortcutMenu.OFFICIAL_LEAVE_ID)
            menuLeave.setTitle("Cuti")
            menuLeave.setIconResource(R.drawable.icon_official_leave)
            menuLeave.setClickListener(object : ShortcutMenu.OnClickListener {
                override fun onClick(context: Context) =
                    context.startActivity(Intent(context, LeaveActivity::class.java))
            })
            menus.add(menuLeave)

            // Menu Lembur
            if (Attendance.getOvertimeStatus(context) == Attendance.STATUS_NOT_LOGIN) {
                val menuOvertime = ShortcutMenu()
                menuOvertime.setId(ShortcutMenu.OVERTIME_ID)
                menuOvertime.setTitle("Lembur")
                menuOvertime.setIconResource(R.drawable.icon_overtime)
                menuOvertime.setClickListener(object : ShortcutMenu.OnClickListener {
                    override fun onClick(context: Context) =
                        context.startActivity(Intent(context, OvertimeActivity::class.java))
                })
                menus.add(menuOvertime)
            }

            // The gate passes when the attendance status is neither STATUS_NOT_LOGIN nor
            // STATUS_ABSENCE, or when neither the office-in picture flag nor the geolocation flag
            // is "1". Example: with STATUS_NOT_LOGIN and the picture flag "1", the result is false
            // || false, so the five menus are hidden. With the same status and both flags "0", it
            // is false || true, so they are shown.
            val isCanUseFeatures =
                !(Attendance.getStatus(context) == Attendance.STATUS_NOT_LOGIN || Attendance.getStatus(context) == Attendance.STATUS_ABSENCE) ||
                        !(job.configuration.attendanceOfficeInPicture == "1" ||
                                job.configuration.attendanceOfficeInGeolocation == "1")
            if (isCanUseFeatures) {
                // Menu Penugasan
                val menuAssignment = ShortcutMenu()
                menuAssignment.setId(ShortcutMenu.ASSIGNMENT_ID)
                menuAssignment.setTitle("Penugasan")
                menuAssignment.setIconResource(R.drawable.icon_assignment)
                menuAssignment.setClickListener(object : ShortcutMenu.OnClickListener {
                    override fun onClick(context: Context) =
                        context.startActivity(Intent(context, AssignmentActivity::class.java))
                })
                menus.add(menuAssignment)
                // Menu Tambah Toko
                val menuAddStore = ShortcutMenu()
                menuAddStore.setId(ShortcutMenu.ADD_STORE_ID)
                menuAddStore.setTitle("Tambah Toko")
                menuAddStore.setIconResource(R.drawable.icon_add_store)
                menuAddStore.setClickListener(object : ShortcutMenu.OnClickListener {
                    override fun onClick(context: Context) =
                        context.startActivity(Intent(context, AddStoreActivity::class.java))
                })
                menus.add(menuAddStore)
                // Menu Dokumentasi
                val menuDocumentation = ShortcutMenu()
                menuDocumentation.setId(ShortcutMenu.DOCUMENTATION_ID)
                menuDocumentation.setTitle("Dokumentasi")
                menuDocumentation.setIconResource(R.drawable.icon_add_documentation)
                menuDocumentation.setClickListener(object : ShortcutMenu.OnClickListener {
                    override fun onClick(context: Context) =
                        context.startActivity(Intent(context, DocumentationsActivity::class.java))
                })
                menus.add(menuDocumentation)
                // Menu Tambah Pelanggan
                val menuAddCustomer = ShortcutMenu()
                menuAddCustomer.setId(ShortcutMenu.ADD_CUSTOMER_ID)
                menuAddCustomer.setTitle("Tambah Pelanggan")
                menuAddCustomer.setIconResource(R.drawable.icon_add_customer)
                menuAddCustomer.setClickListener(object : ShortcutMenu.OnClickListener {
                    override fun onClick(context: Context) =
                        context.startActivity(Intent(context, AddCustomerActivity::class.java))
                })
                menus.add(menuAddCustomer)
                // Menu Survey
                val menuSurvey = ShortcutMenu()
                menuSurvey.setId(ShortcutMenu.SURVEY_ID)
                menuSurvey.setTitle("Survei")
                menuSurvey.setIconResource(R.drawable.icon_survey)
                menuSurvey.setClickListener(object : ShortcutMenu.OnClickListener {
                    override fun onClick(context: Context) =
                        context.startActivity(Intent(context, SurveysActivity::class.java))
                })
                menus.add(menuSurvey)
            }

            return menus
        }
    }
}
