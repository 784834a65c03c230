/*
 * Holds one store menu entry's id and icon resource, and defines six fixed menu id constants
 * numbered 1 to 6.
 */
package id.co.aldavio.simsalestracker.model.singleton

class StoreMenu {
    companion object {
        const val ORDER_ID = 1
        const val INVENTORY_ID = 2
        const val COMPETITOR_ID = 3
        const val DOCUMENTATION_ID = 4
        const val SURVEY_ID = 5
        const val CUSTOMER_ID = 6
    }

    var id : Int = 0
    var iconResource : Int = 0

}
