/*
 * Shared fixture for the purchases tests: one local catalog server that accepts only issue_1 for
 * this app's package, one tracking service, and one listener whose calls list records each
 * callback in order. Each manager built here gets that listener, so any test can compare calls,
 * and all managers share the tracking service and its attributes.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.graphql.GraphQLCatalogRepository
import com.raltalor.purple.android.core.persistence.PersistentDataService
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.TrackingService
import com.raltalor.purple.android.kiosk.purple.billing.*
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import stubs.*

/** Joins CatalogPurchasesManager to its services as a caller does, and prints what each call gives. */
@RunWith(RobolectricTestRunner::class)
class PurchasesExample {

    val application = RuntimeEnvironment.getApplication()
    val server = CatalogServer(application.packageName, setOf("issue_1"))
    val trackingService = TrackingService()
    // The three issues cover free, bought and locked in that order, which the accessibility test
    // relies on.
    val issues = listOf(CatalogIssue("free", false, false), CatalogIssue("bought", true, true), CatalogIssue("locked", true, false))
    val calls = mutableListOf<String>()
    val listener = object : PurchasesManager.PurchasesListener {
        override fun onPurchasesUpdated() = heard("purchases updated")
        override fun onPurchaseSucceeded(productId: String) = heard("$productId succeeded")
        override fun onPurchaseFailed(productId: String, reason: FailureReason) = heard("$productId failed $reason")
        fun heard(call: String) = println("listener: $call").also { calls += call }
    }

    // The catalog parameter lets a test point the manager at another server, such as one expecting
    // a different package.
    fun purchasesManager(billingService: BillingService, catalog: CatalogServer = server) = CatalogPurchasesManager(application,
        GraphQLCatalogRepository(catalog.url), billingService, PersistentDataService(application), EntitlementManager(SignedOutLogin), trackingService)
        .apply { addListener(listener) }

    @Test
    fun run() = runBlocking {
        val manager = purchasesManager(UnpaidBillingService(mapOf("issue_1" to "1.99 EUR")))
        // With unpaid billing nothing is restored, so this update finds no receipts.
        manager.update()
        println("tracking attributes: ${trackingService.attributes}")
        // The product unknown has no price, so only issue_1 should appear in the printed map.
        println("prices: ${manager.getPrices(listOf("issue_1", "unknown"))}")
        println("purchase issue_1: ${manager.purchase(Activity(), "issue_1")}")
        println("subscribe monthly: ${manager.subscribe(Activity(), "monthly", "issue_1", ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)}")
        issues.forEach { println("$it: isCatalogIssueAccessible ${manager.isCatalogIssueAccessible(it)}, isIssueAccessible ${manager.isIssueAccessible(it)}") }
        // run has no After hook, so it disposes the manager and stops its own server itself.
        manager.dispose()
        server.stop()
    }
}
