/*
 * A plain id-and-name pair for a quantity type, with no JSON annotations.
 */
package id.co.aldavio.simsalestracker.model.singleton

class QtyType {
    public var id: Int = 0
    public var name: String = ""
}
