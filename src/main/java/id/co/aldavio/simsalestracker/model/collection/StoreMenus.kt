/*
 * Builds the fixed list of store menu entries, each a StoreMenu given an id constant from
 * StoreMenu and a drawable icon. A new list is made on every call, so a caller may change it
 * without affecting later calls.
 */
package id.co.aldavio.simsalestracker.model.collection

import id.co.aldavio.simsalestracker.R
import id.co.aldavio.simsalestracker.model.singleton.StoreMenu

class StoreMenus {

    companion object {

        /**
         *
         * Fetch store menus
         *
         * id 1: order
         * id 2: inventory
         * id 3: competitor
         * id 4: documentation
         * id 5: survey
         * id 6: customer data
         *
         * @return ArrayList<StoreMenu>
         */
        @JvmStatic
        fun fetch() : ArrayList<StoreMenu> {
            // Entries are added in a fixed order, and a menu's list index follows it: order is at
            // index 0 and customer data at index 5.
            var storeMenus = ArrayList<StoreMenu>()

            val order = StoreMenu()
            order.id = StoreMenu.ORDER_ID
            order.iconResource = R.drawable.icon_order_transaction

            storeMenus.add(order)

            val inventory = StoreMenu()
            inventory.id = StoreMenu.INVENTORY_ID
            inventory.iconResource = R.drawable.icon_inventory_transaction

            storeMenus.add(inventory)

            val competitor = StoreMenu()
            competitor.id = StoreMenu.COMPETITOR_ID
            competitor.iconResource = R.drawable.icon_competitor_transaction

            storeMenus.add(competitor)

            val documentation = StoreMenu()
            documentation.id = StoreMenu.DOCUMENTATION_ID
            documentation.iconResource = R.drawable.icon_documentation_transaction

            storeMenus.add(documentation)

            val survey = StoreMenu()
            survey.id = StoreMenu.SURVEY_ID
            survey.iconResource = R.drawable.icon_survey_transaction

            storeMenus.add(survey)

            val customerData = StoreMenu()
            customerData.id = StoreMenu.CUSTOMER_ID
            // Customer data is the one entry that uses the add-customer icon rather than a
            // transaction icon.
            customerData.iconResource = R.drawable.icon_add_customer

            storeMenus.add(customerData)

            return storeMenus
        }
    }
}
