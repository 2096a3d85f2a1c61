// Backend stand-in: a loopback HTTP server (com.sun.net.httpserver) serving the LannorenApi routes the app calls.
package backendstub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class BackendServer private constructor(private val server: HttpServer, val shop: Shop) {
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** The form-editor results sent to a gadget, oldest first. */
    fun formResults(gadgetId: Long): List<Map<String, String>> = synchronized(shop) { shop.formResults.filter { it.first == gadgetId }.map { it.second } }

    /** The code of the last SMS the stand-in "sent". */
    val lastSmsCode: String? get() = synchronized(shop) { shop.lastSmsCode }

    private class Route(val method: String, val regex: Regex, val handler: Call.() -> Any?)

    private inner class Call(ex: HttpExchange, val m: MatchResult, val sid: String) {
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = decode(ex.requestURI.rawQuery)
        val form = if (ex.requestHeaders.getFirst("Content-Type")?.contains("form-urlencoded") == true) decode(raw) else emptyMap()
        val json: JsonObject = if (raw.trimStart().startsWith("{")) JsonParser.parseString(raw).asJsonObject else JsonObject()
        fun id(i: Int) = m.groupValues[i].toLong()
        fun q(k: String) = query[k]?.takeIf { it.isNotEmpty() }
        val gid get() = id(1)

        /** The user of api_session_token (query, form or JSON body), else the one this session is bound to. */
        val user: JsonObject? by lazy {
            val token = q("api_session_token") ?: form["api_session_token"] ?: json.s("api_session_token")
            shop.userByToken(token)?.also { if (shop.sessions[sid] != token) shop.bind(sid, it) } ?: shop.userByToken(shop.sessions[sid])
        }
        val me get() = user ?: fail(403, "Please sign in")
        val owner get() = user?.let { "u" + it.l("id") } ?: "s$sid"
    }

    private fun decode(s: String?): Map<String, String> = s?.split('&')?.filter { it.isNotEmpty() }?.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    } ?: emptyMap()

    private val app = "/native/api/v17/apps/YOUR_APP_UID"
    private val gadget = "$app/gadgets/(\\d+)"
    private val takeAway = "$gadget/take_away"
    private fun r(method: String, path: String, h: Call.() -> Any?) = Route(method, Regex(path.replace(".", "\\.")), h)

    // The body is a TakeAwayAddToCartEntity; subProducts: sub-product id -> quantity.
    private fun Call.cartArgs(pid: Long?) = shop.add(owner, gid, pid ?: json.l("productId")!!, json.l("sizeId"), json.l("quantity")!!,
        json.o("subProducts")?.entrySet()?.associate { it.key.toLong() to it.value.asInt } ?: emptyMap())

    private fun Call.signedIn(u: JsonObject) = shop.bind(sid, u).let { shop.userView(u) }

    private val routes = listOf(
        r("GET", "$app.json") { shop.appContent() },
        r("GET", "$app/status.json") { shop.status },
        r("GET", "/native/api/v17/countries.json") { shop.countryList() },
        // catalogue
        r("GET", "$takeAway/datas.json") {
            shop.items(gid, q("category_id")?.toLong(), q("page")?.toInt(), q("per_page")?.toInt(), q("scope"), q("load"), q("search[text]"))
        },
        r("GET", "$takeAway/categories/(\\d+)/(next|prev).json") { shop.neighbour(gid, id(2), m.groupValues[3], true) },
        r("GET", "$takeAway/datas/(\\d+)/(next|prev).json") { shop.neighbour(gid, id(2), m.groupValues[3], false) },
        r("GET", "$takeAway/tabs.json") { shop.tabs(gid) },
        // cart
        r("POST", "$takeAway/cart/products/(\\d+)/add.json") { cartArgs(id(2)) },
        r("DELETE", "$takeAway/cart/products/(\\d+)/remove.json") { shop.removeOne(owner, gid, id(2)) },
        r("POST", "$takeAway/cart/items.json") { cartArgs(null) },
        r("GET", "$takeAway/cart.json") { shop.cartView(owner, gid) },
        r("PUT", "$takeAway/cart.json") { shop.update(owner, gid, json.o("cart")!!) },
        r("DELETE", "$takeAway/cart/(\\w+)/(\\d+).json") { shop.removeLine(owner, gid, m.groupValues[2], id(3)).let { JsonObject() } },
        r("POST", "$takeAway/cart/process.json") { shop.placeOrder(me, gid, "cash").let { JsonObject() } },
        r("POST", "$takeAway/cart/request_invoice.json") { shop.placeOrder(me, gid, "invoice").let { JsonObject() } },
        r("POST", "$takeAway/cart/purchase/points.json") { shop.placeOrder(me, gid, "points").let { JsonObject() } },
        // orders
        r("GET", "$app/end_users/orders/period/(\\w+).json") { shop.history(user, m.groupValues[1]) },
        r("POST", "$takeAway/orders/(\\d+)/reorder.json") { shop.reorder(me, id(2)) },
        // delivery locations
        r("GET", "$app/end_users/locations.json") { shop.locationsOf(user) },
        r("POST", "$app/end_users/locations.json") { shop.saveLocation(me, json) },
        // form editor
        r("POST", "$gadget/form_editor/create_result.json") { shop.sendForm(gid, form) },
        // end users
        r("POST", "$app/end_users/signup.json") { signedIn(shop.signUp(json.o("endUser")!!)) },
        r("POST", "$app/end_users/signin.json") { signedIn(shop.login(json.s("login"), json.s("password"))) },
        r("POST", "$app/end_users/me/confirm.json") { shop.newSmsCode(me) },
        r("POST", "$app/end_users/me/confirm/sms.json") { shop.confirmSms(me, json.s("code")) },
        r("POST", "$app/end_users/forgot_password.json") { shop.restorePassword(json.s("email")) },
        r("GET", "$app/end_users/me.json") { shop.userView(me) },
        r("PUT", "$app/end_users/me/update.json") { shop.userView(shop.update(me, json.o("endUser")!!)) },
    )

    private fun handle(ex: HttpExchange) {
        var status = 200
        val body: String? = try {
            val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("backend_session=") }?.substringAfter('=')
            val sid = cookie?.takeIf { synchronized(shop) { shop.sessions.containsKey(it) } } ?: UUID.randomUUID().toString().also {
                synchronized(shop) { shop.sessions[it] = null }
                ex.responseHeaders.add("Set-Cookie", "backend_session=$it; Path=/")
            }
            val path = ex.requestURI.path
            val (route, m) = routes.firstNotNullOfOrNull { rt -> rt.regex.matchEntire(path)?.takeIf { rt.method == ex.requestMethod }?.let { rt to it } }
                ?: fail(404, "No route ${ex.requestMethod} $path")
            (synchronized(shop) { route.handler(Call(ex, m, sid)) } as? JsonElement)?.toString()
        } catch (e: Exception) {
            status = (e as? ApiError)?.status ?: 500
            obj("error" to obj("message" to (e.message ?: e.toString()))).toString()
        }
        val bytes = body?.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    companion object {
        fun start(): BackendServer {
            val seed = BackendServer::class.java.getResourceAsStream("/backendstub/seed.json")!!
                .reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return BackendServer(http, Shop(seed)).also { http.createContext("/") { ex -> it.handle(ex) }; http.start() }
        }
    }
}

