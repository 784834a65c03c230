/*
 * Province record of id and name, filled by Gson from matching JSON keys.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class Province {
    @SerializedName("id")
    public var id: Int = 0
    @SerializedName("name")
    public var name: String = ""
}
