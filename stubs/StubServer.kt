// Stand-in for the app's server (stubs/, not the real one), with the PC agent and admin behind it:
// a JDK HttpServer on 127.0.0.1 keeping users, sessions, listings, alerts, chat and bot status in
// memory. /stub/status, /stub/chat and /stub/notify take the agent's and admin's part.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val passwords: Map<String, String>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = HashMap<String, String>()
    private val status = HashMap<String, JSONObject>()
    private val unread = HashMap<String, JSONArray>()
    private val chat = HashMap<String, JSONArray>()
    val items = ArrayList<JSONObject>()
    val alerts = ArrayList<JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val input = if (text.isBlank()) JSONObject() else JSONObject(text)
        val user = ex.requestHeaders.getFirst("Cookie")?.split(";")
            ?.firstNotNullOfOrNull { sessions[it.trim().removePrefix("session=")] }
        val path = ex.requestURI.path
        when {
            path == "/api/login" -> {
                val name = input.optString("username")
                if (passwords[name] == null || passwords[name] != input.optString("password")) {
                    return reply(ex, 401, error("Invalid username or password"))
                }
                val token = UUID.randomUUID().toString()
                sessions[token] = name
                ex.responseHeaders.add("Set-Cookie", "session=$token; Path=/; HttpOnly")
                reply(ex, 200, JSONObject().put("username", name))
            }
            path.startsWith("/stub/") -> {
                agentInput(path, input.optString("username"), input)
                reply(ex, 200, JSONObject())
            }
            user == null -> reply(ex, 401, error("Not signed in"))
            path == "/api/status_all" -> {
                val json = JSONObject(status[user]?.toString() ?: "{}")
                reply(ex, 200, json.put("unread_notifications", unread[user] ?: JSONArray()))
            }
            path == "/api/chat/poll" -> reply(ex, 200, JSONObject().put("messages", chat[user] ?: JSONArray()))
            path == "/api/marketplace/items/add" -> addItem(ex, user, input)
            path == "/api/marketplace/items/edit" -> {
                val item = items.find { it.optString("id") == input.optString("id") }
                    ?: return reply(ex, 404, error("No such listing"))
                if (item.optString("owner") != user) return reply(ex, 403, error("Only the owner can edit this listing"))
                for (key in input.keys()) if (key != "id") item.put(key, input.get(key))
                reply(ex, 200, JSONObject().put("id", item.get("id")))
            }
            path == "/api/marketplace/alerts" -> {
                alerts.add(input.put("owner", user))
                reply(ex, 200, JSONObject().put("saved", true))
            }
            path == "/marketplace" -> marketplacePage(ex, user)
            else -> reply(ex, 404, error("Not found"))
        }
    }

    private fun agentInput(path: String, username: String, input: JSONObject) {
        when (path) {
            "/stub/status" -> status[username] = JSONObject().put("bots", input.optJSONArray("bots") ?: JSONArray())
                .put("agent_online", input.optBoolean("agent_online")).put("ack_history", input.optJSONArray("ack_history") ?: JSONArray())
            "/stub/chat" -> chat.getOrPut(username) { JSONArray() }.put(JSONObject().put("from", "admin").put("msg", input.optString("msg")))
            "/stub/notify" -> unread.getOrPut(username) { JSONArray() }.put(JSONObject().put("type", input.optString("type"))
                .put("title", input.optString("title")).put("body", input.optString("body")).put("item_id", input.optString("item_id")))
        }
    }

    private fun addItem(ex: HttpExchange, user: String, input: JSONObject) {
        val missing = listOf("material_name", "quantity", "price_per_ton", "place", "mobile_no").filter { input.optString(it).isEmpty() }
        if (missing.isNotEmpty()) return reply(ex, 400, error("Missing " + missing.joinToString(", ")))
        val item = input.put("id", items.size + 1).put("owner", user)
        items.add(item)
        for (alert in alerts) {
            if (alert.optString("owner") != user && matches(alert, item)) {
                unread.getOrPut(alert.optString("owner")) { JSONArray() }.put(JSONObject().put("type", "geo_match")
                    .put("title", "Marketplace Match Alert!").put("item_id", item.get("id").toString())
                    .put("body", "New listing matches your criteria! ${item.optString("type")} ${item.optString("material_name")} at ${item.optString("place")}"))
            }
        }
        reply(ex, 200, JSONObject().put("id", item.get("id")))
    }

    private fun matches(alert: JSONObject, item: JSONObject): Boolean {
        fun same(alertKey: String, itemKey: String) = alert.optString(alertKey).equals(item.optString(itemKey), ignoreCase = true)
        val typeWanted = if (item.optString("type") == "Buy") alert.optBoolean("buy") else alert.optBoolean("sell")
        if (!typeWanted || !same("material", "material_name")) return false
        if (alert.optBoolean("match_grade") && !same("grade", "grade")) return false
        if (alert.optBoolean("match_dry_wet") && !same("dry_wet", "dry_wet")) return false
        if (alert.optBoolean("match_grain_size") && !same("grain_size", "grain_size")) return false
        if (alert.optBoolean("only_with_results") && !item.has("results_chemical") && !item.has("results_grain_dist")) return false
        if (!alert.has("latitude") || !item.has("latitude")) return same("place", "place")
        // Great-circle distance on a 6371 km sphere.
        val lat1 = Math.toRadians(alert.getDouble("latitude"))
        val lat2 = Math.toRadians(item.getDouble("latitude"))
        val dLon = Math.toRadians(item.getDouble("longitude") - alert.getDouble("longitude"))
        val a = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * 6371 * asin(sqrt(a)) <= alert.optDouble("radius_km", 0.0)
    }

    private fun marketplacePage(ex: HttpExchange, user: String) {
        val focus = ex.requestURI.rawQuery?.split("&")?.find { it.startsWith("focus=") }
            ?.let { URLDecoder.decode(it.removePrefix("focus="), "UTF-8") }
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val rows = items.joinToString("\n") { item ->
            val id = item.get("id").toString()
            val edit = if (item.optString("owner") == user) " <button data-item=\"${esc(item.toString())}\" onclick=\"Android.editListing(this.dataset.item)\">Edit</button>" else ""
            "<li id=\"item-$id\"${if (id == focus) " class=\"focus\"" else ""}>${esc(item.optString("type"))}: ${esc(item.optString("material_name"))} " +
                "${esc(item.optString("grade"))} ${esc(item.optString("quantity"))} t at ${esc(item.optString("price_per_ton"))}/t, " +
                "${esc(item.optString("place"))} (${esc(item.optString("owner"))})$edit</li>"
        }
        val html = """<html><head><style>.focus{background:#ffe082}</style><script>
            |var titles={en:'Marketplace',hi:'मार्केटप्लेस',gu:'માર્કેટપ્લેસ'};
            |function changeLanguage(l){document.getElementById('title').textContent=titles[l]||titles.en;}
            |</script></head><body><h1 id="title">Marketplace</h1><ul>
            |$rows
            |</ul></body></html>""".trimMargin()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        send(ex, 200, html)
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, code, json.toString())
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
