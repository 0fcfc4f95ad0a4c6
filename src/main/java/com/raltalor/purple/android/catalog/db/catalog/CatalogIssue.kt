/*
 * A catalog issue records whether it needs buying and whether it is bought; the enum names
 * purchase options.
 */
package com.raltalor.purple.android.catalog.db.catalog

import com.raltalor.purple.android.kiosk.purple.model.Issue

data class CatalogIssue(val id: String, val requiresPurchase: Boolean, val isPurchased: Boolean) : Issue

enum class CatalogPurchaseOption { SUBSCRIPTION_CODE, APP_STORE_PURCHASE, TRIAL }
