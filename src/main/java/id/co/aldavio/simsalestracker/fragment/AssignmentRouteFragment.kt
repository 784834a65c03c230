/*
 * Shows a swipe-refreshable list of assignments fetched for the device's current latitude and
 * longitude, with no search input. onCreateView binds the list and refresh layout, then
 * onViewCreated builds the adapter over the shared _assignments list, wires the pull-to-refresh
 * gesture and starts the first fetch. refresh cancels any request still held in _call before
 * storing the new one, so only one fetch is pending. Rows open the store screen, and the sign-in
 * button passes the store id to the hosting AssignmentActivity.
 */
package id.co.aldavio.simsalestracker.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import id.co.aldavio.simsalestracker.AssignmentActivity
import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.StoreActivity
import id.co.aldavio.simsalestracker.adapter.AssignmentAdapter
import id.co.aldavio.simsalestracker.helper.LocationHelper
import id.co.aldavio.simsalestracker.model.collection.Assignments
import id.co.aldavio.simsalestracker.model.singleton.Assignment
import id.co.aldavio.simsalestracker.model.singleton.User

import retrofit2.Call

class AssignmentRouteFragment : Fragment() {

    /**
     * Shared with the adapter by reference, so refresh and onSuccess change it in place and then
     * notify the adapter.
     */
    private val _assignments = ArrayList<Assignment>()
    private var _adapter: AssignmentAdapter? = null
    /**
     * The pending request, cancelled by refresh before a new fetch and by onDestroyView when the
     * view is torn down.
     */
    private var _call: Call<List<Assignment>>? = null
    private val _manager = LinearLayoutManager(context)

    private var storeSRL: SwipeRefreshLayout? = null
    private var storeRV: RecyclerView? = null

    private var _updating = false

    override fun onCreateView(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_assignment_route, container, false)

        storeSRL = view.findViewById(R.id.storeSRL)
        storeRV = view.findViewById(R.id.storeRV)

        _assignments.clear()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The sign-in callback casts the host activity to AssignmentActivity, so this fragment
        // must be hosted there or the tap throws ClassCastException.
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

        // Runs every time a view is created, so returning to this fragment always reloads the
        // list.
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pending fetch goes with this view (onViewCreated fetches again for the next one),
        // and the kept layout manager leaves this view's list so the next view can take it.
        _call?.cancel()
        storeRV!!.layoutManager = null
    }

    /**
     * Empties the list, cancels any previous call and turns the spinner on before issuing a new
     * fetch. It passes an empty query and "0" where the nearby list passes its search text and
     * "1".
     */
    fun refresh() {
        _assignments.clear()

        if (_call != null) {
            _call!!.cancel()
        }

        _updating = true
        storeSRL!!.isRefreshing = true

        _call = Assignments.fetch(
                context!!,
                LocationHelper.getLatitude(context!!),
                LocationHelper.getLongitude(context!!),
                "",
                "0",
                object : Assignments.OnFetchListener {
                    override fun onSuccess(assignments: ArrayList<Assignment>) {
                        _assignments.addAll(assignments)
                        _adapter!!.notifyDataSetChanged()
                        storeSRL!!.isRefreshing = false
                    }

                    // A 401 calls User.logout and leaves the spinner untouched. Any other status
                    // shows the message in a long toast and stops the spinner.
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
         * Takes no arguments, because all request inputs come from LocationHelper and fixed values
         * in refresh.
         */
        fun newInstance() = AssignmentRouteFragment()
    }
}
