/*
 * Connects the billing service to the catalog GraphQL backend, so that store receipts get
 * validated and purchase outcomes reach listeners. update blocks while it pulls restored receipts
 * from billing and uploads those with no upload timestamp for validation. It then refreshes
 * tracking attributes from catalog metadata and verifies the entitlement login, each stage in its
 * own try so one failure does not stop the next. purchase and subscribe hand billing's result to
 * handlePurchaseResult, which validates any receipt and reports through listeners and eventFlow.
 * Upload timestamps are kept in persistent storage under a key prefix, and issue access is read
 * from CatalogIssue flags.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import android.app.Application
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.raltalor.purple.android.catalog.CatalogValidationModels.ValidatedReceipt
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import com.raltalor.purple.android.catalog.graphql.GraphQLCatalogRepository
import com.raltalor.purple.android.core.persistence.PersistentDataService
import com.raltalor.purple.android.core.result.filterErrorValues
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.TrackingService
import com.raltalor.purple.android.kiosk.purchases.PurchasesManager.PurchasesEvent
import com.raltalor.purple.android.kiosk.purchases.PurchasesManager.PurchasesListener
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.BillingProduct
import com.raltalor.purple.android.kiosk.purple.billing.BillingReceipt
import com.raltalor.purple.android.kiosk.purple.billing.BillingService
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProrationMode
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.kiosk.purple.model.IssueBase
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.runBlocking
import mu.KLogging
import okio.ByteString.Companion.encode
import java.util.concurrent.CopyOnWriteArraySet

class CatalogPurchasesManager(
    private val application: Application,
    private val graphQLCatalogRepository: GraphQLCatalogRepository,
    private val billingService: BillingService,
    private val persistentDataService: PersistentDataService,
    private val entitlementManager: EntitlementManager,
    private val trackingService: TrackingService
    ) : PurchasesManager {

    companion object : KLogging() {

        /**
         * Persistent keys are this prefix plus a receipt id or data hash, and the value is the
         * upload time in epoch millis.
         */
        private const val PREFIX_RECEIPT = "cpm_receipt_"
    }

    /**
     * CopyOnWriteArraySet lets listeners be added or removed while a forEach below is iterating,
     * and adding the same listener twice keeps one entry.
     */
    private val listeners: MutableSet<PurchasesListener> = CopyOnWriteArraySet()

    private val disposables = CompositeDisposable()

    /**
     * With one extra slot and DROP_OLDEST, tryEmit never fails or suspends, and slow collectors
     * see only the latest event; with no subscribers the event is simply dropped.
     */
    override val eventFlow = MutableSharedFlow<PurchasesEvent>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override fun addListener(listener: PurchasesListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: PurchasesListener) {
        listeners.remove(listener)
    }

    /**
     * Blocks the calling thread through runBlocking and blockingGet until each stage has finished.
     */
    override fun update() {
        try {
            // update receipts
            val packageName = application.packageName
            val restoredReceipts = runBlocking {
                billingService.getRestoredReceipts()
            }
            // Receipts whose data hash already has a timestamp are skipped, so repeated updates
            // upload only new receipts.
            val receiptsToBeUploaded = restoredReceipts.filter { receipt ->
                !isReceiptStored(receipt)
            }

            val receiptsRequest = receiptsToBeUploaded.map { receipt ->
                receipt.toValidationRequest(packageName)
            }

            // With nothing to upload there is no network call and no listener notification.
            if (receiptsRequest.isNotEmpty()) {
                val response = graphQLCatalogRepository.validateReceipts(receiptsRequest).blockingGet()

                // save valid and uploaded receipts
                var notify = false
                // Only valid receipts are saved, so invalid ones stay unsaved and are uploaded
                // again on the next update.
                response.receipts.forEach {
                    if (it.isValid) {
                        saveReceipt(it)
                        notify = true
                    }
                }
                // Listeners are notified once per update, and only if at least one receipt was
                // valid; eventFlow is not emitted on this path.
                if (notify) {
                    listeners.forEach {
                        it.onPurchasesUpdated()
                    }
                }
            }
        } catch (exception: Exception) {
            logger.error(exception) { "Error uploading Google Play receipts: ${exception.message}" }
        }

        // In a separate try, so tracking attributes are still refreshed after a failed receipt
        // upload.
        try {
            // update tracking
            val catalogMetadata = runBlocking {
                graphQLCatalogRepository.getCatalogMetadata()
            }
            val purchasesOptions = catalogMetadata.purchaseOptions
            trackingService.setAttribute("HAS_ACTIVE_SUBSCRIPTION_CODE", purchasesOptions.contains(CatalogPurchaseOption.SUBSCRIPTION_CODE))
            trackingService.setAttribute("HAS_ACTIVE_SUBSCRIPTION", purchasesOptions.contains(CatalogPurchaseOption.SUBSCRIPTION_CODE))
            trackingService.setAttribute("HAS_PURCHASED_ISSUE", purchasesOptions.contains(CatalogPurchaseOption.APP_STORE_PURCHASE))
            trackingService.setAttribute("HAS_ACTIVE_TRIAL", purchasesOptions.contains(CatalogPurchaseOption.TRIAL))
        } catch (exception: Exception) {
            logger.error(exception) { "Error updating user attributes: ${exception.message}" }
        }

        // Runs last whatever happened in the two stages before it.
        try {
            entitlementManager.login.attributes.verify()
        } catch (exception: Exception) {
            logger.error(exception) { "Error verifying entitlement login: ${exception.message}" }
        }
    }

    override fun dispose() {
        disposables.dispose()
    }

    override suspend fun getPrices(productIds: List<String>): Map<String, BillingProduct> {
        return filterErrorValues(billingService.getPrices(productIds))
    }

    /**
     * The result goes back to the caller unchanged, but only after handlePurchaseResult has
     * informed listeners, including any receipt validation round trip.
     */
    override suspend fun purchase(activity: Activity, productId: String): Result<BillingReceipt?, BillingException> {
        val result = billingService.purchase(activity, productId)
        handlePurchaseResult(productId, result)
        return result
    }

    override suspend fun subscribe(activity: Activity, productId: String, oldProductId: String, prorationMode: ProrationMode): Result<BillingReceipt?, BillingException> {
        val result = billingService.subscribe(activity, productId, oldProductId, prorationMode)
        handlePurchaseResult(productId, result)
        return result
    }

    /**
     * Err reports billing's failure reason, Ok(null) reports success without any upload, and
     * Ok(receipt) uploads the receipt first and then reports success or VALIDATION_FAILED.
     */
    internal suspend fun handlePurchaseResult(productId: String, result: Result<BillingReceipt?, BillingException>) {
        when (result) {
            is Err -> listeners.forEach {
                it.onPurchaseFailed(productId, result.error.reason)
            }
            is Ok -> when (val receipt = result.value) {
                null -> {
                    eventFlow.tryEmit(PurchasesEvent.Updated)
                    listeners.forEach {
                        it.onPurchaseSucceeded(productId)
                    }
                }
                else -> {
                    // successfully purchased

                    // upload receipt
                    val packageName = application.packageName
                    // await suspends on the Rx request; an error thrown here is not caught in this
                    // method, so it leaves purchase or subscribe before any listener is called.
                    val response = graphQLCatalogRepository.validateReceipts(
                        listOf(
                            receipt.toValidationRequest(packageName)
                        )
                    ).await()
                    // Any error in the response fails the purchase as a whole, even if some
                    // receipts came back.
                    if (response.hasErrors) {
                        listeners.forEach {
                            it.onPurchaseFailed(productId, FailureReason.VALIDATION_FAILED)
                        }
                    }
                    else {
                        // save valid and uploaded receipts
                        response.receipts.forEach {
                            // Unlike update, every returned receipt is saved here without checking
                            // isValid.
                            saveReceipt(it)
                        }
                        // The flow event is emitted before the listener callbacks, matching the
                        // null-receipt branch.
                        eventFlow.tryEmit(PurchasesEvent.Updated)
                        listeners.forEach {
                            it.onPurchaseSucceeded(productId)
                        }
                    }
                }
            }
        }
    }

    override fun isCatalogIssueAccessible(issue: Issue): Boolean {
        // A non-catalog issue throws instead of returning false.
        if (issue !is CatalogIssue) {
            throw UnsupportedOperationException("Not supported for Catalog-API")
        }
        // For example, requiresPurchase true with isPurchased false gives false, and
        // requiresPurchase false gives true whatever isPurchased is.
        return !issue.requiresPurchase || issue.isPurchased
    }

    override fun isIssueAccessible(issue: IssueBase): Boolean {
        return true
    }

    private fun saveReceipt(receipt: ValidatedReceipt) {
        logger.debug { "Save receipt as uploaded: $receipt" }
        // Only the presence of the key is checked later, with -1 meaning absent, so the stored
        // time itself is informational.
        persistentDataService.putLong(PREFIX_RECEIPT+receipt.id, System.currentTimeMillis())
    }

    // a receipt counts as stored when the SHA-256 of its data has an upload timestamp
    private fun isReceiptStored(receipt: BillingReceipt): Boolean {
        // encode() turns the data string into UTF-8 bytes, and the SHA-256 hex gives a
        // 64-character lowercase key suffix.
        val id = receipt.data.encode().sha256().hex()
        return persistentDataService.getLong(PREFIX_RECEIPT+id, -1L) != -1L
    }
}
