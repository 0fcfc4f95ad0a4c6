/*
 * Declares the purchases contract. Updates reach callers both through listeners and through a
 * shared event flow. Purchase calls return Result values that carry a BillingException on failure,
 * and two checks decide access to issues. The top-level extension turns a billing receipt into a
 * catalog validation request by adding the app's package name.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import com.github.michaelbull.result.Result
import com.raltalor.purple.android.catalog.CatalogValidationModels.ValidationRequest
import com.raltalor.purple.android.kiosk.purple.billing.*
import com.raltalor.purple.android.kiosk.purple.model.*
import kotlinx.coroutines.flow.SharedFlow

interface PurchasesManager {

    val eventFlow: SharedFlow<PurchasesEvent>

    fun addListener(listener: PurchasesListener)

    fun removeListener(listener: PurchasesListener)

    fun update()

    fun dispose()

    /**
     * Unlike BillingService.getPrices, the returned map has no room for per-product errors.
     */
    suspend fun getPrices(productIds: List<String>): Map<String, BillingProduct>

    suspend fun purchase(activity: Activity, productId: String): Result<BillingReceipt?, BillingException>

    suspend fun subscribe(activity: Activity, productId: String, oldProductId: String, prorationMode: ProrationMode): Result<BillingReceipt?, BillingException>

    fun isCatalogIssueAccessible(issue: Issue): Boolean

    fun isIssueAccessible(issue: IssueBase): Boolean

    enum class PurchasesEvent { Updated }

    interface PurchasesListener {

        fun onPurchasesUpdated()

        fun onPurchaseSucceeded(productId: String)

        fun onPurchaseFailed(productId: String, reason: FailureReason)
    }
}

internal fun BillingReceipt.toValidationRequest(packageName: String) = ValidationRequest(packageName, productId, data)
