// Stand-in for the catalog's GraphQL server: a small working replacement on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpServer
import okio.ByteString.Companion.encodeUtf8
import org.json.*
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class CatalogServer(private val packageName: String, private val productIds: Set<String>) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val received = CopyOnWriteArrayList<String>()

    val url get() = "http://127.0.0.1:${server.address.port}/graphql"

    init {
        server.createContext("/graphql") { exchange ->
            val request = JSONObject(exchange.requestBody.reader().readText())
            val receipts = request.getJSONObject("variables").optJSONArray("receipts")?.let { list -> List(list.length()) { list.getJSONObject(it) } }
            val answer = when {
                receipts == null -> JSONObject().put("data", JSONObject().put("catalogMetadata", JSONObject()
                    .put("purchaseOptions", JSONArray(if (received.any { it in productIds }) listOf("APP_STORE_PURCHASE") else listOf()))))
                receipts.any { it.getString("packageName") != packageName } ->
                    JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "Receipts of another app")))
                else -> JSONObject().put("data", JSONObject().put("validateReceipts", JSONArray(receipts.map {
                    received += it.getString("productId")
                    JSONObject().put("id", it.getString("data").encodeUtf8().sha256().hex()).put("isValid", it.getString("productId") in productIds)
                })))
            }
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(answer.toString().toByteArray()) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
