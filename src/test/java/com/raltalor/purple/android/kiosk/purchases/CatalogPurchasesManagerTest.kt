/*
 * Tests the catalog purchases manager against a local catalog server and a billing service whose
 * restored receipts and purchase result each test sets. Every manager comes from PurchasesExample,
 * which records listener calls in order, while its server records each product id it validates, so
 * assertions compare those two lists. The server is stopped after each test.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import com.github.michaelbull.result.Ok
import com.raltalor.purple.android.kiosk.purple.billing.*
import com.raltalor.purple.android.kiosk.purple.model.Issue
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.*

@RunWith(RobolectricTestRunner::class)
class CatalogPurchasesManagerTest {

    private val example = PurchasesExample()
    // Billing that has been paid, for tests only.
    private val billing = object : BillingService by UnpaidBillingService(mapOf("issue_1" to "1.99 EUR")) {
        // Both fields are mutable so a test can change what billing returns between manager calls;
        // a null receipt makes purchase succeed with no receipt.
        var restored = listOf<BillingReceipt>()
        var receipt: BillingReceipt? = null
        override suspend fun getRestoredReceipts() = restored
        override suspend fun purchase(activity: Activity, productId: String) = Ok(receipt)
    }
    private val manager = example.purchasesManager(billing)

    @After
    fun stopServer() = example.server.stop()

    @Test
    fun updateSendsNewReceiptsStoresValidOnesAndTellsListenersOnce() {
        billing.restored = listOf(BillingReceipt("unknown", "c"))
        manager.update()
        // The product unknown is not in the server's product set, so it validates as invalid and
        // the attribute is expected false.
        assertEquals(false, example.trackingService.attributes["HAS_PURCHASED_ISSUE"])
        // The invalid receipt c is sent again along with a and b, since only valid receipts are
        // expected to be kept, so the server records issue_1, issue_1, unknown.
        billing.restored = listOf(BillingReceipt("issue_1", "a"), BillingReceipt("issue_1", "b")) + billing.restored
        manager.update()
        // Dropping c leaves only the already stored receipts a and b, so this update is expected
        // to send nothing.
        billing.restored = billing.restored.take(2)
        manager.update()
        assertEquals(listOf("unknown", "issue_1", "issue_1", "unknown"), example.server.received)
        // Only the second update stored new receipts, so listeners hear exactly one update.
        assertEquals(listOf("purchases updated"), example.calls)
        assertEquals(true, example.trackingService.attributes["HAS_PURCHASED_ISSUE"])
    }

    @Test
    fun getPricesDropsErrors() = runBlocking {
        // The product unknown has no price in the billing map, so its UNKNOWN_PRODUCT error is
        // dropped.
        assertEquals(mapOf("issue_1" to BillingProduct("issue_1", "1.99 EUR")), manager.getPrices(listOf("issue_1", "unknown")))
    }

    @Test
    fun purchaseValidatesAndStoresTheReceipt() = runBlocking {
        billing.receipt = BillingReceipt("issue_1", "a")
        // Started undispatched so collection of the flow begins before purchase runs, and the
        // emitted event cannot be missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { manager.eventFlow.first() }
        manager.purchase(Activity(), "issue_1")
        assertEquals(PurchasesManager.PurchasesEvent.Updated, withTimeout(5000) { event.await() })
        // Restoring the bought receipt sends nothing new: the server saw issue_1 only once, during
        // the purchase's validation.
        billing.restored = listOf(BillingReceipt("issue_1", "a"))
        manager.update()
        assertEquals(listOf("issue_1"), example.server.received)
        assertEquals(listOf("issue_1 succeeded"), example.calls)
    }

    @Test
    fun purchaseFailsOnValidationErrorsAndStoresNothing() = runBlocking {
        billing.receipt = BillingReceipt("issue_1", "a")
        // This server expects another package name, so it answers with errors and the purchase
        // fails validation.
        val otherApp = CatalogServer("other.app", setOf("issue_1"))
        example.purchasesManager(billing, otherApp).purchase(Activity(), "issue_1")
        otherApp.stop()
        billing.restored = listOf(BillingReceipt("issue_1", "a"))
        // The rejected receipt was not stored, so this update sends it to the main server, which
        // accepts it and notifies once.
        manager.update()
        assertEquals(listOf("issue_1"), example.server.received)
        assertEquals(listOf("issue_1 failed VALIDATION_FAILED", "purchases updated"), example.calls)
    }

    @Test
    fun subscribeFailsWithTheBillingReason() = runBlocking {
        // Billing that answers unpaid fails subscribe with NOT_PAID, which the listener receives
        // as the failure reason.
        example.purchasesManager(UnpaidBillingService(mapOf())).subscribe(Activity(), "monthly", "issue_1", ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
        assertEquals(listOf("monthly failed NOT_PAID"), example.calls)
    }

    @Test
    fun purchaseWithoutReceiptSucceedsAndARemovedListenerIsNotCalled() = runBlocking {
        // The receipt is still null, so billing gives Ok(null) and the listener hears success.
        manager.purchase(Activity(), "issue_1")
        manager.removeListener(example.listener)
        // After removal the second success reaches no listener, so calls keeps a single entry.
        manager.purchase(Activity(), "issue_1")
        assertEquals(listOf("issue_1 succeeded"), example.calls)
    }

    @Test
    fun issuesAreAccessibleWhenFreeOrBought() {
        // The issue free needs no purchase and bought is purchased, so both are accessible; locked
        // is neither.
        assertEquals(listOf(true, true, false), example.issues.map { manager.isCatalogIssueAccessible(it) })
        // An Issue that is not a CatalogIssue makes the check throw.
        assertThrows(UnsupportedOperationException::class.java) { manager.isCatalogIssueAccessible(object : Issue {}) }
        // isIssueAccessible is expected to return true even for the locked issue.
        assertTrue(manager.isIssueAccessible(example.issues[2]))
    }
}
