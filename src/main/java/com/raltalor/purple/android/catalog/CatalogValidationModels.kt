/*
 * Receipt validation data: a request per purchase, and a response of per-receipt validity plus an
 * error flag.
 */
package com.raltalor.purple.android.catalog

object CatalogValidationModels {

    data class ValidationRequest(val packageName: String, val productId: String, val data: String)

    data class ValidatedReceipt(val id: String, val isValid: Boolean)

    data class ValidationResponse(val receipts: List<ValidatedReceipt>, val hasErrors: Boolean)
}
