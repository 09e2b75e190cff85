/*
 * Stand-in for the billing server that BillingClient talks to, which can't be had here: the JDK's
 * HttpServer on 127.0.0.1, on a port chosen when it starts. It serves its plans, records each
 * order with a payment token, and answers unpaid: the subscription is not active and provisioning
 * is refused. Only code among the tests, by overriding paid(), makes an order count as paid; then
 * the subscription runs for the order's plan and provisioning hands out, for the device's public
 * key, a config with no PrivateKey. The ЮKassa widget page is not rebuilt.
 */
package app.badass.vpn

import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

open class BillingStandIn : AutoCloseable {
    private class Refusal(message: String) : Exception(message)

    private val plans = listOf(Triple("month", "1 месяц", 30), Triple("quarter", "3 месяца", 90), Triple("year", "1 год", 365))
    private val prices = mapOf("month" to "149.00", "quarter" to "399.00", "year" to "1290.00")
    private val orders = CopyOnWriteArrayList<JSONObject>()
    private val devices = LinkedHashMap<String, String>()
    private val serverKey = KeyPair()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to give BillingClient's "api" setting. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (code, answer) = try {
                val body = exchange.requestBody.use { String(it.readBytes()) }.ifBlank { "{}" }
                200 to answer(exchange.requestURI.path, JSONObject(body))
            } catch (refusal: Refusal) { 402 to JSONObject().put("message", refusal.message) }
            catch (e: Exception) { 400 to JSONObject() }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Whether the order's payment went through. Never here: the widget is not rebuilt. */
    protected open fun paid(order: JSONObject) = false

    private fun answer(path: String, body: JSONObject): JSONObject = when (path) {
        "/plans" -> JSONObject().put("payments_available", true).put("mode", "test").put("message", "Тестовый режим: деньги не списываются.")
            .put("plans", JSONArray(plans.map { (id, title) -> JSONObject().put("id", id).put("title", title).put("amount", prices[id]) }))
        "/orders" -> {
            if (plans.none { it.first == body.getString("plan_id") }) throw Refusal("Такого тарифа нет.")
            val order = JSONObject(body.toString()).put("payment_token", UUID.randomUUID().toString()).put("created_at", System.currentTimeMillis() / 1000)
            orders += order
            order
        }
        "/status" -> {
            val order = paidOrder(body.getString("device"))
            val days = plans.firstOrNull { it.first == order?.getString("plan_id") }?.third ?: 0
            JSONObject().put("active", order != null).put("test", true).put("vpn_available", order != null)
                .put("expires_at", (order?.getLong("created_at") ?: 0) + days * 86_400L)
        }
        "/provision" -> {
            val device = body.getString("device")
            if (paidOrder(device) == null) throw Refusal("Подписка не оплачена.")
            val publicKey = Key.fromBase64(body.getString("public_key")).toBase64()
            val number = synchronized(devices) { devices[device] = publicKey; devices.keys.indexOf(device) + 2 }
            JSONObject().put("config", "[Interface]\nAddress = 10.66.0.$number/32\nDNS = 10.66.0.1\nJc = 4\nJmin = 40\nJmax = 70\n" +
                "S1 = 0\nS2 = 0\nH1 = 1\nH2 = 2\nH3 = 3\nH4 = 4\n\n[Peer]\nPublicKey = ${serverKey.publicKey.toBase64()}\n" +
                "Endpoint = 127.0.0.1:51820\nAllowedIPs = 0.0.0.0/0\n")
        }
        else -> throw IllegalArgumentException(path)
    }

    private fun paidOrder(device: String) = orders.lastOrNull { it.getString("device") == device && paid(it) }

    override fun close() = server.stop(0)
}
