// Stand-in for Google Play billing, answering unpaid: nothing restored, purchases fail as not paid.
package stubs

import android.app.Activity
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.raltalor.purple.android.kiosk.purple.billing.*

class UnpaidBillingService(private val prices: Map<String, String>) : BillingService {

    override suspend fun getRestoredReceipts() = listOf<BillingReceipt>()

    override suspend fun getPrices(productIds: List<String>) = productIds.associateWith { id ->
        prices[id]?.let { Ok(BillingProduct(id, it)) } ?: Err(BillingException(FailureReason.UNKNOWN_PRODUCT))
    }

    override suspend fun purchase(activity: Activity, productId: String) = Err(BillingException(FailureReason.NOT_PAID))

    // Ignores oldProductId and prorationMode; Play billing uses them to replace the old
    // subscription.
    override suspend fun subscribe(activity: Activity, productId: String, oldProductId: String, prorationMode: ProrationMode) = purchase(activity, productId)
}
