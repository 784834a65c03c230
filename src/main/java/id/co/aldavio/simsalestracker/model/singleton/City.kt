/*
 * Gson-mapped city record built from the "id" and "name" JSON keys.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class City {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String = ""

}
