// Stand-in for the payment app installed on the unit (another program): answers a sale
// intent with result extras computed from it.
package payment

import android.content.Intent

object PaymentApp {
    fun answer(sale: Intent): Intent {
        val amount = sale.getLongExtra("amount", 0)
        val orderNo = sale.getStringExtra("outOrderNo") ?: ""
        return Intent()
            .putExtra("outOrderNo", orderNo)
            .putExtra("amount", amount)
            .putExtra("respCode", if (amount > 0) "00" else "13")
            .putExtra("approvalCode", "%06d".format(Math.floorMod((orderNo + amount).hashCode(), 1000000)))
    }
}
