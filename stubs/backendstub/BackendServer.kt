// Backend stand-in: a loopback HTTP server (com.sun.net.httpserver) serving the LannorenApi routes the app's jobs call.
package backendstub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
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

    /** The form-editor results sent to a gadget, oldest first (for tests). */
    fun formResults(gadgetId: Long): List<Map<String, String>> = synchronized(shop) { shop.formResults.filter { it.first == gadgetId }.map { it.second } }

    /** The code of the last SMS the stand-in "sent" (for tests). */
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

    private val a = "/native/api/v17/apps/YOUR_APP_UID"
    private val g = "$a/gadgets/(\\d+)"
    private val t = "$g/take_away"
    private fun r(method: String, path: String, h: Call.() -> Any?) = Route(method, Regex(path.replace(".", "\\.")), h)

    private fun Call.cartArgs(pid: Long?) = with(json) {
        val subs = get("subProducts")?.let { sp ->
            if (sp.isJsonObject) sp.asJsonObject.entrySet().associate { it.key.toLong() to it.value.asInt }
            else if (sp.isJsonArray) sp.asJsonArray.objs().associate { (it.l("subProductId") ?: it.l("id")!!) to (it.l("quantity")?.toInt() ?: 1) }
            else null
        } ?: emptyMap()
        shop.add(owner, gid, pid ?: l("productId") ?: l("id") ?: fail(422, "No product given"), l("sizeId"), l("quantity") ?: 1, subs)
    }

    private fun Call.signedIn(u: JsonObject) = shop.bind(sid, u).let { shop.userView(u) }

    private val routes = listOf(
        r("GET", "$a.json") { shop.appContent() },
        r("GET", "$a/status.json") { shop.status },
        r("GET", "/native/api/v17/countries.json") { shop.countryList() },
        r("GET", "$g.json") { shop.gadgetView(shop.gadget(gid)) },
        // catalogue
        r("GET", "$t/datas.json") {
            shop.items(gid, q("category_id")?.toLong(), q("page")?.toInt(), q("per_page")?.toInt(), q("search[text]"), q("scope"), q("load"))
        },
        r("GET", "$a/ta_datas_search.json") { shop.searchAll(q("page")?.toInt(), q("per_page")?.toInt(), q("search[text]")) },
        r("GET", "$t/categories/(\\d+).json") { shop.itemView(shop.node(gid, id(2))) },
        r("GET", "$t/categories/(\\d+)/(next|prev).json") { shop.neighbour(gid, id(2), m.groupValues[3], true) },
        r("GET", "$t/datas/(\\d+)/(next|prev).json") { shop.neighbour(gid, id(2), m.groupValues[3], false) },
        r("GET", "$g/datas/(\\d+).json") { shop.itemView(shop.node(gid, id(2))) },
        r("GET", "$t/tabs.json") { shop.tabs(gid) },
        // cart
        r("POST", "$t/cart/products/(\\d+)/add.json") { cartArgs(id(2)) },
        r("DELETE", "$t/cart/products/(\\d+)/remove.json") { shop.removeOne(owner, gid, id(2)) },
        r("POST", "$t/cart/items.json") { cartArgs(null) },
        r("GET", "$t/cart.json") { shop.cartView(owner, gid) },
        r("PUT", "$t/cart.json") { shop.update(owner, gid, json.o("cart") ?: json) },
        r("DELETE", "$t/cart/(\\w+)/(\\d+).json") { shop.removeLine(owner, gid, m.groupValues[2], id(3)).let { JsonObject() } },
        r("POST", "$t/cart/process.json") { shop.placeOrder(me, gid, "cash", form).let { JsonObject() } },
        r("POST", "$t/cart/request_invoice.json") { shop.placeOrder(me, gid, "invoice", form).let { JsonObject() } },
        r("POST", "$t/cart/purchase/points.json") { shop.placeOrder(me, gid, "points", form).let { JsonObject() } },
        // orders
        r("GET", "$a/end_users/orders/period/(\\w+).json") { shop.history(user, m.groupValues[1]) },
        r("POST", "$t/orders/(\\d+)/reorder.json") { shop.reorder(user, gid, id(2)) },
        // delivery locations
        r("GET", "$a/end_users/locations.json") { shop.locationsOf(user) },
        r("POST", "$a/end_users/locations.json") { shop.saveLocation(me, null, json) },
        r("PUT", "$a/end_users/locations/(\\d+).json") { shop.saveLocation(me, id(1), json) },
        r("DELETE", "$a/end_users/locations/(\\d+).json") {
            shop.location(me, id(1)).let { shop.locations.remove(it); shop.locationView(it) }
        },
        // form editor
        r("POST", "$g/form_editor/create_result.json") { shop.sendForm(gid, form) },
        // end users
        r("POST", "$a/end_users/signup.json") { signedIn(shop.signUp(json.o("endUser") ?: json)) },
        r("POST", "$a/end_users/signin.json") {
            val e = json.o("endUser") ?: json.o("user") ?: json
            signedIn(shop.login(e.s("email") ?: e.s("login"), e.s("password")))
        },
        r("POST", "$a/end_users/me/confirm.json") { shop.newSmsCode(me) },
        r("POST", "$a/end_users/me/confirm/sms.json") { shop.confirmSms(me, json.s("code") ?: json.s("sms_code") ?: json.s("smsCode")) },
        r("POST", "$a/end_users/forgot_password.json") { shop.restorePassword(json.s("email") ?: json.o("endUser")?.s("email")) },
        r("GET", "$a/end_users/me.json") { shop.userView(me) },
        r("PUT", "$a/end_users/me/update.json") { shop.userView(shop.update(me, json.o("endUser") ?: json)) },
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
            when (val out = synchronized(shop) { route.handler(Call(ex, m, sid)) }) {
                null, Unit -> null
                is JsonElement -> out.toString()
                else -> gson.toJson(out)
            }
        } catch (e: Exception) {
            status = (e as? ApiError)?.status ?: if (e is JsonParseException || e is IllegalStateException) 400 else 500
            obj("error" to obj("message" to (e.message ?: e.toString()))).toString()
        }
        val bytes = body?.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    companion object {
        fun start(port: Int = 0): BackendServer {
            val seed = BackendServer::class.java.getResourceAsStream("/backendstub/seed.json")!!
                .reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return BackendServer(http, Shop(seed)).also { http.createContext("/") { ex -> it.handle(ex) }; http.start() }
        }
    }
}

/** Starts the backend stand-in on the given port (default 8089) and keeps it running. */
fun main(args: Array<String>) {
    val server = BackendServer.start(args.firstOrNull()?.toInt() ?: 8089)
    println("Backend stand-in listening at ${server.url}")
    Thread.currentThread().join()
}
