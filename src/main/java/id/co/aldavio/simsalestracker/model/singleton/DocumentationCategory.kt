/*
 * Holds a documentation category's id and name as Gson reads them from JSON.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class DocumentationCategory {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String = ""
}
