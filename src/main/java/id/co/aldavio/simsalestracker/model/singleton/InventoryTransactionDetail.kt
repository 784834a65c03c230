/*
 * Holds one location's unit and box counts plus image URI strings, which Gson maps from snake_case
 * keys.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class InventoryTransactionDetail {
    @SerializedName("id")
    var id : Int = 0
    @SerializedName("unit_qty")
    var unitQty : Int = 0
    @SerializedName("box_qty")
    var boxQty : Int = 0
    @SerializedName("images")
    var images : ArrayList<String> = arrayListOf()
}
