/*
 * Holds one customer profile question and its answer as Gson reads them, with a required flag and
 * a data type code.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

class CustomerProfile {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String =""

    @SerializedName("value")
    var value: String = ""

    @SerializedName("data_type")
    var dataType: Int = 0

    /**
     * Gson writes this private field directly. Callers read and change it through isRequired() and
     * setRequired(), and Customer treats only 1 as required.
     */
    @SerializedName("is_required")
    private var isRequired: Int = 0

    fun isRequired(): Int {
        return isRequired
    }

    fun setRequired(isRequired: Int) {
        this.isRequired = isRequired
    }

    companion object {
        const val DATA_TYPE_INTEGER = 1
        const val DATA_TYPE_STRING = 2
        const val DATA_TYPE_DATE = 3
        const val DATA_TYPE_DATE_TIME = 4
        const val DATA_TYPE_EMAIL = 5
        const val DATA_TYPE_PHONE= 6
    }
}
