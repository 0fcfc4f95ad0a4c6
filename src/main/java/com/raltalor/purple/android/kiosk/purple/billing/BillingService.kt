/*
 * Abstracts store billing: restoring past receipts, looking up prices with one Result per product,
 * and buying or switching subscriptions, where Ok may hold a null receipt. A failure carries a
 * FailureReason whose name becomes the exception message, for example NOT_PAID.
 */
package com.raltalor.purple.android.kiosk.purple.billing

import android.app.Activity
import com.github.michaelbull.result.Result

interface BillingService {

    suspend fun getRestoredReceipts(): List<BillingReceipt>

    suspend fun getPrices(productIds: List<String>): Map<String, Result<BillingProduct, BillingException>>

    suspend fun purchase(activity: Activity, productId: String): Result<BillingReceipt?, BillingException>

    suspend fun subscribe(activity: Activity, productId: String, oldProductId: String, prorationMode: ProrationMode): Result<BillingReceipt?, BillingException>
}

/** A purchase as Google Play reports it; the SHA-256 of [data] is its id. */
data class BillingReceipt(val productId: String, val data: String)

data class BillingProduct(val productId: String, val price: String)

class BillingException(val reason: FailureReason) : Exception(reason.name)

enum class FailureReason { NOT_PAID, UNKNOWN_PRODUCT, VALIDATION_FAILED }

enum class ProrationMode { IMMEDIATE_WITH_TIME_PRORATION }
