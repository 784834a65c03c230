/*
 * Holds one stock count of a competitor detail at one location, in units and in boxes, mapped by
 * Gson.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class CompetitorTransactionDetailInventory () {
    @SerializedName("id")
    var id:Int = 0

    @SerializedName("location_id")
    var locationId:Int = 0

    @SerializedName("unit_qty")
    var unitQty:Int = 0

    @SerializedName("box_qty")
    var boxQty:Int = 0
}
