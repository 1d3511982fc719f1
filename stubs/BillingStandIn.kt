// Stand-in (not the real service): a small HTTPS replacement of the billing service that ProPurchase
// calls, for the tests and the start on this machine. It keeps checkout orders and answers every
// entitlement check as unpaid (HTTP 409); it never issues a licence.
package store.tastyplay.papernotes

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object BillingStandIn {
    /** Orders by their orderSecret. */
    val orders = ConcurrentHashMap<String, JSONObject>()
    private val secret = Regex("[A-Za-z0-9_-]{43}")

    /**
     * Serves https://shop.example/apps-pay on this machine's port 443: stubs/hosts points the name here,
     * and the certificate is the one in the trust store that the build passes (stubs/billing.p12).
     * One server serves the whole JVM.
     */
    @Synchronized
    fun start() {
        if (System.getProperty("billing.standin") != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("shop.example"), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/apps-pay/v1/checkout") { answer(it, ::checkout) }
        server.createContext("/apps-pay/v1/entitlement") { answer(it, ::entitlement) }
        server.start()
        System.setProperty("billing.standin", "running")
    }

    private fun checkout(body: JSONObject): Pair<Int, JSONObject> {
        val orderSecret = body.getString("orderSecret")
        UUID.fromString(body.getString("installationId"))
        val valid = secret.matches(orderSecret) && body.getString("email").contains('@') &&
            body.getInt("expectedPriceRub") == 199 && body.getString("source") == "store.tastyplay.papernotes" &&
            body.getBoolean("purchaseConsent") && body.getBoolean("dataConsent") && body.getString("consentVersion").isNotBlank()
        if (!valid) return 400 to JSONObject().put("error", "bad request")
        val order = orders.getOrPut(orderSecret) { JSONObject(body.toString()).put("orderId", UUID.randomUUID().toString()) }
        // A repeated checkout of one order must come from the same installation and address.
        if (order.getString("installationId") != body.getString("installationId") || order.getString("email") != body.getString("email")) {
            return 409 to JSONObject().put("error", "order differs")
        }
        return 200 to JSONObject().put("orderSecret", orderSecret).put("checkoutUrl", "https://lava.top/pay/${order.getString("orderId")}")
    }

    // Nothing is ever paid here.
    private fun entitlement(body: JSONObject): Pair<Int, JSONObject> {
        UUID.fromString(body.getString("installationId"))
        if (!secret.matches(body.getString("orderSecret")) || body.getString("source") != "store.tastyplay.papernotes") {
            return 400 to JSONObject().put("error", "bad request")
        }
        return 409 to JSONObject().put("state", "pending")
    }

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        val (code, reply) = try {
            require(exchange.requestMethod == "POST" && exchange.requestHeaders.getFirst("Content-Type").startsWith("application/json"))
            handle(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        } catch (error: Exception) {
            400 to JSONObject().put("error", "bad request")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
