/*
 * Builds one editable row per customer profile and reports each edit through
 * OnValueChangeListener, keyed by the profile id. onBindViewHolder hands each profile to
 * ViewHolder.bind. Bind sets the hint, picks a keyboard type or a picker by dataType, and swaps in
 * a new text watcher. Typed values are reported raw by the watcher. Date and date-time values are
 * reported only from picker callbacks, in a storage pattern that differs from the displayed one.
 * Rows are recycled, so bind has to undo whatever an earlier profile set on the same EditText.
 */
package id.co.aldavio.simsalestracker.adapter

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TimePicker
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.CustomerProfile
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Adapter to fill edit Label object for data customer completion
 */
class CustomerProfileEditAdapter(private val customerProfiles: ArrayList<CustomerProfile>,
                                 private val onValueChangeListener: OnValueChangeListener) :
    RecyclerView.Adapter<CustomerProfileEditAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is passed on every bind, so the watcher and picker callbacks created there
        // report to the same receiver whichever row is reused.
        holder.bind(customerProfiles[position], onValueChangeListener)
    }

    override fun getItemCount(): Int = customerProfiles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is still
        // passed so the layout's own params are resolved.
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.model_customer_profile_edit, parent, false))
    }

    /**
     * [View] holder of adapter
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // The watcher of the profile this row was last bound to, removed when the row is rebound.
        private var textWatcher: TextWatcher? = null

        /**
         * Function to bind data
         */
        fun bind (customerProfile: CustomerProfile, onValueChangeListener: OnValueChangeListener) {

            // The profile name is shown as the floating hint, so the row needs no separate label.
            itemView.findViewById<TextInputLayout>(R.id.customerTIL).hint = customerProfile.name

            // Date (3) and date-time (4) values are entered through pickers only
            if (customerProfile.dataType == CustomerProfile.DATA_TYPE_DATE || customerProfile.dataType == CustomerProfile.DATA_TYPE_DATE_TIME) {
                // Without focus in touch mode, a tap goes to the click listener set below instead
                // of opening the keyboard.
                itemView.findViewById<EditText>(R.id.customerET).isFocusableInTouchMode = false
            } else {
                // A recycled date row takes typing again and no longer opens a picker.
                itemView.findViewById<EditText>(R.id.customerET).isFocusableInTouchMode = true
                itemView.findViewById<EditText>(R.id.customerET).setOnClickListener(null)
            }

            // Each typed kind gets its own keyboard; the date kinds fall through to their own
            // branches, which attach pickers instead of setting an input type.
            if (customerProfile.dataType == CustomerProfile.DATA_TYPE_INTEGER) {
                itemView.findViewById<EditText>(R.id.customerET)
                        .inputType = InputType.TYPE_CLASS_NUMBER
            }
            else if (customerProfile.dataType == CustomerProfile.DATA_TYPE_STRING) {
                itemView.findViewById<EditText>(R.id.customerET).inputType = InputType.TYPE_CLASS_TEXT
            }
            else if (customerProfile.dataType == CustomerProfile.DATA_TYPE_EMAIL) {
                itemView.findViewById<EditText>(R.id.customerET)
                        .inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            else if (customerProfile.dataType == CustomerProfile.DATA_TYPE_PHONE) {
                itemView.findViewById<EditText>(R.id.customerET)
                        .inputType = InputType.TYPE_CLASS_PHONE
            }
            else if (customerProfile.dataType == CustomerProfile.DATA_TYPE_DATE) {
                itemView.findViewById<EditText>(R.id.customerET).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // The picker opens on the current day each time, not on the value already
                        // in the field.
                        val todayDateTime = DateTime.now()
                        val datePickerDialog = DatePickerDialog(itemView.context,
                                object : DatePickerDialog.OnDateSetListener {
                            override fun onDateSet(p0: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                                // DatePicker months start at 0 and Joda months at 1: picking March
                                // arrives as month 2 and becomes 3 here, and the opposite shift is
                                // applied when the dialog opens. The time is set to midnight
                                // because only the date is kept.
                                val selectedDateTime = DateTime(year, month + 1, dayOfMonth,
                                        0, 0)
                                itemView.findViewById<EditText>(R.id.customerET).setText(
                                        DateTimeFormat.forPattern("dd MMMM yyyy").print(selectedDateTime))
                                // The listener receives yyyy-MM-dd, not the displayed text; the
                                // watcher skips date rows, so the setText above does not also
                                // report the display form.
                                val modifiedText = DateTimeFormat.forPattern("yyyy-MM-dd")
                                        .print(selectedDateTime)
                                onValueChangeListener.onChanged(customerProfile.id, modifiedText)
                            }
                        }, todayDateTime.year, todayDateTime.monthOfYear - 1, todayDateTime.dayOfMonth)
                        datePickerDialog.show()
                    }
                })
            }
            else if (customerProfile.dataType == CustomerProfile.DATA_TYPE_DATE_TIME) {
                itemView.findViewById<EditText>(R.id.customerET).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val todayDateTime = DateTime.now()
                        val datePickerDialog = DatePickerDialog(itemView.context,
                        object : DatePickerDialog.OnDateSetListener {
                            override fun onDateSet(p0: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                                // The time dialog opens only after a date is chosen, and its
                                // callback still uses year, month and dayOfMonth from this
                                // enclosing call.
                                val timePickerDialog = TimePickerDialog(itemView.context,
                                        object : TimePickerDialog.OnTimeSetListener {
                                    override fun onTimeSet(p0: TimePicker?, hour: Int, minute: Int) {
                                        val selectedDateTime = DateTime(year, month + 1, dayOfMonth,
                                                hour, minute)
                                        itemView.findViewById<EditText>(R.id.customerET).setText(
                                                DateTimeFormat.forPattern("dd MMMM yyyy HH:mm")
                                                        .print(selectedDateTime))
                                        // Seconds always print as 00 because the DateTime was
                                        // built from hour and minute only, e.g. 14:30 becomes
                                        // 14:30:00.
                                        val modifiedText = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                                                .print(selectedDateTime)
                                        onValueChangeListener.onChanged(customerProfile.id, modifiedText)
                                    }
                                }, todayDateTime.hourOfDay, todayDateTime.minuteOfHour, true)
                                timePickerDialog.show()
                            }
                        }, todayDateTime.year, todayDateTime.monthOfYear - 1, todayDateTime.dayOfMonth)
                        datePickerDialog.show()
                    }
                })
            }

            // Views are recycled, so the watcher of the earlier profile is removed before this
            // profile's watcher is added.
            itemView.findViewById<EditText>(R.id.customerET).removeTextChangedListener(textWatcher)
            // Each bind creates a watcher tied to this profile and keeps it in the field, so the
            // next bind can remove exactly this one.
            textWatcher = object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {

                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // Date kinds are reported by their pickers; skipping them here keeps the
                    // display text out of the listener.
                    if (customerProfile.dataType != CustomerProfile.DATA_TYPE_DATE && customerProfile.dataType != CustomerProfile.DATA_TYPE_DATE_TIME) {
                        // Every keystroke sends the whole current text, so the listener gets a
                        // series of full values, the last of which is the final entry.
                        onValueChangeListener.onChanged(customerProfile.id, s.toString())
                    }
                }
            }
            itemView.findViewById<EditText>(R.id.customerET).addTextChangedListener(textWatcher)
        }
    }

    /**
     * Interface listener for model
     */
    interface OnValueChangeListener {

        /**
         * When the value of a customer profile is changed
         */
        fun onChanged (profileId: Int, value: String)
    }
}
