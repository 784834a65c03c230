/*
 * Feeds a two-tab pager: a nearby-stores fragment at index 0 and a today's-route fragment at index
 * 1. Each fragment is cached the first time getItem creates it, or when instantiateItem returns
 * one restored by the pager. refresh() can then forward to whichever of the two tabs exist.
 */
package id.co.aldavio.simsalestracker.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

import id.co.aldavio.simsalestracker.fragment.AssignmentNearbyFragment
import id.co.aldavio.simsalestracker.fragment.AssignmentRouteFragment

class AssignmentTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Null until the pager first asks for that position through getItem or instantiateItem.
     */
    private var _nearbyFragment: AssignmentNearbyFragment? = null
    private var _routeFragment: AssignmentRouteFragment? = null

    companion object{
        @JvmStatic
        val NEARBY_TAB_INDEX = 0
        @JvmStatic
        val ROUTE_TAB_INDEX = 1
    }

    override fun getItem(position: Int): Fragment {
        return if (position == NEARBY_TAB_INDEX){
            if (_nearbyFragment ==null){
                _nearbyFragment = AssignmentNearbyFragment.newInstance()
            }
            return _nearbyFragment as AssignmentNearbyFragment
        } else if (position == ROUTE_TAB_INDEX){
            if (_routeFragment ==null){
                _routeFragment = AssignmentRouteFragment.newInstance()
            }
            return _routeFragment as AssignmentRouteFragment
        } else {
            // Any index outside the two tabs gets a fresh nearby fragment that is not cached; with
            // getCount fixed at 2, the pager does not request such an index.
            return AssignmentNearbyFragment.newInstance()
        }
    }

    /**
     * A restored pager hands back the fragments it saved without calling getItem(), so those are
     * kept here as well.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (position == NEARBY_TAB_INDEX){
            // The cast assumes the fragment at index 0 is always an AssignmentNearbyFragment and
            // the one at index 1 an AssignmentRouteFragment, matching getItem.
            _nearbyFragment = fragment as AssignmentNearbyFragment
        } else if (position == ROUTE_TAB_INDEX){
            _routeFragment = fragment as AssignmentRouteFragment
        }
        return fragment
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == NEARBY_TAB_INDEX){
            "TOKO TERDEKAT"
        } else if (position == ROUTE_TAB_INDEX){
            "RUTE HARI INI"
        } else {
            // Any other position falls back to the base class title.
            super.getPageTitle(position)
        }
    }

    /**
     * Fragments the pager has not instantiated yet are skipped.
     */
    fun refresh(){
        _nearbyFragment?.refresh()
        _routeFragment?.refresh()
    }

}
