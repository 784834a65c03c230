/*
 * Holds an inventory location's id and name, which Gson fills from JSON.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class InventoryLocation {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String = ""
}
