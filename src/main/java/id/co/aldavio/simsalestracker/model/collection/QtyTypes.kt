/*
 * Provides the fixed list of quantity types, carton and unit, built locally from the companion
 * constants without any network call.
 */
package id.co.aldavio.simsalestracker.model.collection

import id.co.aldavio.simsalestracker.model.singleton.QtyType
import java.util.ArrayList

class QtyTypes {

    companion object {

        @JvmStatic
        var QTY_TYPE_KARTON = 1
            private set

        @JvmStatic
        var QTY_TYPE_KARTON_STRING = "Karton"
            private set

        @JvmStatic
        var QTY_TYPE_UNIT = 2
            private set

        @JvmStatic
        var QTY_TYPE_UNIT_STRING = "Unit"
            private set

        @JvmStatic
        fun fetch(): ArrayList<QtyType> {
            val values = ArrayList<QtyType>()

            val karton = QtyType()
            karton.id = QTY_TYPE_KARTON
            karton.name = QTY_TYPE_KARTON_STRING
            values.add(karton)

            val unit = QtyType()
            unit.id = QTY_TYPE_UNIT
            unit.name = QTY_TYPE_UNIT_STRING
            values.add(unit)

            return values
        }
    }
}
