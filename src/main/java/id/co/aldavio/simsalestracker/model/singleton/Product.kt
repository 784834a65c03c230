/*
 * Product record filled from JSON by Gson. The annotations bind each field to its key, such as
 * "unit_price" to unitPrice. Numbers default to 0 and text to empty.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class Product {
    @SerializedName("id")
    public var id: Int = 0
    @SerializedName("merk")
    public var merk: String = ""
    @SerializedName("category")
    public var category: String = ""
    @SerializedName("model")
    public var model: String = ""
    @SerializedName("type")
    public var type: String = ""
    @SerializedName("unit_price")
    public var unitPrice: Int = 0
    @SerializedName("box_price")
    public var boxPrice: Int = 0
}
