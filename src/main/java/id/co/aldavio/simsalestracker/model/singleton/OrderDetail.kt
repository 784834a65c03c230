/*
 * Holds one order line as parsed from JSON, with quantities, discount and product. `countPrice`
 * derives the gross and net prices from them.
 */
package id.co.aldavio.simsalestracker.model.singleton

import com.google.gson.annotations.SerializedName

open class OrderDetail{
	@SerializedName("id")
	var id:Int = 0

	@SerializedName("price")
	var price:Int = 0

	@SerializedName("nett_price")
	var nettPrice:Int = 0

	@SerializedName("unit_qty")
	var unitQty:Int = 0

	@SerializedName("box_qty")
	var boxQty:Int = 0

	@SerializedName("discount")
	var discount:Int = 0

	@SerializedName("product")
	var product:Product = Product()

	fun countPrice() {
		// Prices update only when this is called; e.g. 3 units at 1000 plus 2 boxes at 10000 give
		// 23000, and a discount of 500 leaves 22500.
		price = (unitQty * product.unitPrice) + (boxQty * product.boxPrice)
		nettPrice = price - discount
	}
}
