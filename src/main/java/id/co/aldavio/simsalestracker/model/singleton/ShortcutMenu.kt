/*
 * Describes one shortcut entry by id, title, icon resource and click action. The properties can be
 * read from outside, but they change only through the set functions. The companion constants give
 * the ids, numbered 1 to 8. The click action may be null, and when it runs it receives a Context.
 */
package id.co.aldavio.simsalestracker.model.singleton

import android.content.Context

class ShortcutMenu {
    public var id: Int = 0
        private set
    public var title: String = ""
        private set
    public var iconResource: Int = 0
        private set
    public var clickListener: OnClickListener? = null
        private set

    /**
     * Each set function only stores its argument, with no checks, so an entry holds whatever it
     * was last given.
     */
    fun setId(id: Int) { this.id = id }
    fun setTitle(title: String) { this.title = title }
    fun setIconResource(iconResource: Int) { this.iconResource = iconResource }
    fun setClickListener(clickListener: OnClickListener?) { this.clickListener = clickListener }

    /**
     * Gets the Context at click time instead of keeping one in the menu entry.
     */
    interface OnClickListener {
        fun onClick(context: Context)
    }

    companion object {
        public const val ATTENDANCE_ID = 1
        public const val OFFICIAL_LEAVE_ID = 2
        public const val OVERTIME_ID = 3
        public const val ASSIGNMENT_ID = 4
        public const val ADD_STORE_ID = 5
        public const val DOCUMENTATION_ID = 6
        public const val ADD_CUSTOMER_ID = 7
        public const val SURVEY_ID = 8
    }
}
