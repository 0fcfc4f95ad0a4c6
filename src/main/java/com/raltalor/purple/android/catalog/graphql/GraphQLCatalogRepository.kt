/*
 * Sends GraphQL queries to the catalog endpoint. Each method builds a query string and a variables
 * object, and post sends both as one JSON body over a fresh HttpURLConnection, then parses the
 * reply text as JSON. validateReceipts wraps this in a Single subscribed on the io scheduler, so
 * the network call runs off the caller's thread. getCatalogMetadata instead runs post on whatever
 * thread resumes its coroutine.
 */
package com.raltalor.purple.android.catalog.graphql

import com.raltalor.purple.android.catalog.CatalogValidationModels.ValidatedReceipt
import com.raltalor.purple.android.catalog.CatalogValidationModels.ValidationRequest
import com.raltalor.purple.android.catalog.CatalogValidationModels.ValidationResponse
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

data class CatalogMetadata(val purchaseOptions: List<CatalogPurchaseOption>)

class GraphQLCatalogRepository(private val endpoint: String) {

    fun validateReceipts(requests: List<ValidationRequest>): Single<ValidationResponse> = Single.fromCallable {
        val receipts = requests.map { JSONObject().put("packageName", it.packageName).put("productId", it.productId).put("data", it.data) }
        val answer = post("mutation(\$receipts: [ReceiptInput!]!) { validateReceipts(receipts: \$receipts) { id isValid } }", JSONObject().put("receipts", JSONArray(receipts)))
        // A reply without data or without the validateReceipts array, such as one carrying only
        // errors, gives an empty receipt list instead of throwing.
        val validated = answer.optJSONObject("data")?.optJSONArray("validateReceipts") ?: JSONArray()
        ValidationResponse(List(validated.length()) { validated.getJSONObject(it).run { ValidatedReceipt(getString("id"), getBoolean("isValid")) } }, answer.has("errors"))
    }.subscribeOn(Schedulers.io())

    suspend fun getCatalogMetadata(): CatalogMetadata {
        val options = post("{ catalogMetadata { purchaseOptions } }", JSONObject()).getJSONObject("data").getJSONObject("catalogMetadata").getJSONArray("purchaseOptions")
        // Any option name that is not exactly a CatalogPurchaseOption constant makes valueOf throw
        // IllegalArgumentException.
        return CatalogMetadata(List(options.length()) { CatalogPurchaseOption.valueOf(options.getString(it)) })
    }

    private fun post(query: String, variables: JSONObject) = (URL(endpoint).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(JSONObject().put("query", query).put("variables", variables).toString().toByteArray()) }
        JSONObject(inputStream.bufferedReader().use { it.readText() })
    }
}
