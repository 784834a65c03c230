/*
 * Gson-mapped category whose nested categories arrive under "childs", forming a tree.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class Category {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String = ""

    @SerializedName("childs")
    var childs: ArrayList<Category> = ArrayList()

}
