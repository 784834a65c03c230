/*
 * Shows a swipe-refreshable list of assignments fetched for the device's current latitude and
 * longitude, narrowed by whatever is typed in a search box. onCreateView binds the views, then
 * onViewCreated builds the adapter over the shared _assignments list, wires the refresh gesture,
 * search box and add-store button, and starts the first fetch. Every trigger funnels into refresh,
 * which clears the list, cancels any request still held in _call and stores the new one, so at
 * most one fetch is pending. Tapping a row opens the store screen, while the sign-in button hands
 * the store id to the hosting AssignmentActivity.
 */
package id.co.aldavio.simsalestracker.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import id.co.aldavio.simsalestracker.AddStoreActivity
import id.co.aldavio.simsalestracker.AssignmentActivity
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.StoreActivity
import id.co.aldavio.simsalestracker.adapter.AssignmentAdapter
import id.co.aldavio.simsalestracker.helper.LocationHelper
import id.co.aldavio.simsalestracker.model.collection.Assignments
import id.co.aldavio.simsalestracker.model.singleton.Assignment
import id.co.aldavio.simsalestracker.model.singleton.User

import retrofit2.Call

class AssignmentNearbyFragment : Fragment() {

    /**
     * The adapter holds this same list object, so results are added in place and announced with
     * notifyDataSetChanged instead of swapping in a new list.
     */
    private val _assignments = ArrayList<Assignment>()
    private var _adapter: AssignmentAdapter? = null
    /**
     * The one outstanding request, kept so refresh and onDestroyView can cancel it before a new
     * fetch starts or the view goes away.
     */
    private var _call: Call<List<Assignment>>? = null
    /**
     * Created once per fragment instance and attached to each new RecyclerView in onViewCreated.
     */
    private val _manager = LinearLayoutManager(context)

    private var storeSRL: SwipeRefreshLayout? = null
    private var storeRV: RecyclerView? = null
    private var addStoreButton: Button? = null
    private var searchET: EditText? = null

    private var _updating = false

    override fun onCreateView(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_assignment_nearby, container, false)

        searchET = view.findViewById(R.id.searchET)
        addStoreButton = view.findViewById(R.id.addStoreButton)
        storeSRL = view.findViewById(R.id.storeSRL)
        storeRV = view.findViewById(R.id.storeRV)

        _assignments.clear()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The sign-in listener casts the host to AssignmentActivity, so a tap throws
        // ClassCastException if this fragment sits in any other activity.
        _adapter = AssignmentAdapter(
                context!!,
                _assignments,
                object : AssignmentAdapter.OnItemClickListener {
                    override fun onClick(assignment: Assignment) {
                        val intent = Intent(context, StoreActivity::class.java)
                        intent.putExtra("storeId", assignment.storeId)
                        startActivity(intent)
                    }
                },
                object : AssignmentAdapter.OnSignInClickListener {
                    override fun onClick(assignment: Assignment) {
                        (activity as AssignmentActivity).checkIn(assignment.storeId)
                    }
                }
        )
        storeRV!!.adapter = _adapter

        storeRV!!.layoutManager = _manager

        storeSRL!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                _assignments.clear()
                refresh()
            }
        })

        refresh()

        // Each keystroke starts a new fetch, and refresh cancels the previous call, so only the
        // request for the latest text stays pending.
        searchET!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                _assignments.clear()
                refresh()
            }
        })

        searchET!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is consumed here. Returning false for any
                // other action leaves it to the widget's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    _assignments.clear()
                    refresh()

                    // hide soft keyboard
                    val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                    return true
                }
                return false
            }
        })

        addStoreButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(context, AddStoreActivity::class.java))
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pending fetch goes with this view (onViewCreated fetches again for the next one),
        // and the kept layout manager leaves this view's list so the next view can take it.
        _call?.cancel()
        storeRV!!.layoutManager = null
    }

    /**
     * Clears the list before the request, so the list stays empty until onSuccess fills it. The
     * spinner is switched on first, and it is switched off again by onSuccess and by every error
     * except 401.
     */
    fun refresh() {
        _assignments.clear()

        if (_call != null) {
            _call!!.cancel()
        }

        _updating = true
        storeSRL!!.isRefreshing = true

        // The search box text is sent exactly as typed, including an empty string when the box is
        // blank. Location is read fresh from LocationHelper on every call.
        _call = Assignments.fetch(
                context!!,
                LocationHelper.getLatitude(context!!),
                LocationHelper.getLongitude(context!!),
                searchET!!.text.toString(),
                "1",
                object : Assignments.OnFetchListener {
                    override fun onSuccess(assignments: ArrayList<Assignment>) {
                        _assignments.addAll(assignments)
                        _adapter!!.notifyDataSetChanged()
                        storeSRL!!.isRefreshing = false
                    }

                    // A 401 calls User.logout and leaves the spinner as it is. Any other status
                    // shows the server message in a long toast and stops the spinner.
                    override fun onError(statusCode: Int, message: String) {
                        when (statusCode) {
                            401 -> User.logout(context!!)
                            else -> {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                                storeSRL!!.isRefreshing = false
                            }
                        }
                    }
                }
        )
    }

    companion object {

        /**
         * Takes no arguments, because the fragment reads everything it needs from its views and
         * LocationHelper when it fetches.
         */
        fun newInstance() = AssignmentNearbyFragment()
    }
}
