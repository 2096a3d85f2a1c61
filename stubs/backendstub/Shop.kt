// Backend stand-in: the shop's in-memory state (seeded from seed.json) and everything computed from it.
package backendstub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale
import java.util.Random
import java.util.UUID

class Shop(seed: JsonObject) {
    val status = seed.o("status")!!
    val countries = seed.a("countries")
    val gadgets = seed.a("gadgets").objs()
    val users = seed.a("users").objs().toMutableList()
    val orders = seed.a("orders").objs().toMutableList()
    val locations = seed.a("locations").objs().toMutableList()
    val formResults = mutableListOf<Pair<Long, Map<String, String>>>() // gadget id -> the sent fields
    val carts = HashMap<String, JsonObject>() // "owner|gadgetId" -> {lines, deliveryType, options, ...}; owner "u<userId>" or "s<session>"
    val sessions = HashMap<String, String?>() // session id -> signed-in user's token
    var lastSmsCode: String? = null
    private var seq = 100000L
    private val nodes = HashMap<Long, JsonObject>() // catalogue id -> category or product
    private val parentOf = HashMap<Long, Long>()
    private val gadgetOf = HashMap<Long, Long>()

    init {
        gadgets.forEach { g -> g.a("catalogue").objs().forEach { index(it, g.l("id")!!, null) } }
        val now = System.currentTimeMillis()
        orders.forEach { o ->
            o.put("createdAt", now - o.l("daysAgo")!! * DAY).remove("daysAgo")
            o.a("lines").objs().forEach { snapshot(it) }
            o.put("total", total(o, o.l("gadgetId")!!, true)) // products deleted since were paid for
        }
        seed.a("carts").objs().forEach { c ->
            val lines = cart(c.s("owner")!!, c.l("gadgetId")!!).a("lines")
            c.a("lines").objs().forEach { lines.add(newLine(it.l("productId")!!, it.l("sizeId"), it.l("quantity")!!)) }
        }
    }

    private fun index(n: JsonObject, gid: Long, parent: Long?) {
        val id = n.l("id")!!
        nodes[id] = n
        gadgetOf[id] = gid
        parent?.let { parentOf[id] = it }
        n.a("items").objs().forEach { index(it, gid, id) }
    }

    private fun nextId() = ++seq
    fun gadget(gid: Long) = gadgets.firstOrNull { it.l("id") == gid } ?: fail(404, "No gadget $gid")
    /** A gadget's settings (also the backend-only tax: taxPercent, taxIsIncluded, taxTitle); tests may change them. */
    fun settings(gid: Long) = gadget(gid).o("settings") ?: JsonObject()
    fun appContent() = obj("gadgets" to arr(gadgets.map { g -> g.deepCopy().apply { remove("catalogue") } }))
    fun countryList() = obj("countries" to arr(countries.objs().map { it.deepCopy().apply { remove("smsConfirmation") } }))

    // ---- catalogue ----
    private fun visible(n: JsonObject) = n.s("deletedAt") == null
    private fun isCategory(n: JsonObject) = n.s("type") == "category"
    private fun children(gid: Long, catId: Long?): List<JsonObject> =
        (if (catId == null) gadget(gid).a("catalogue").objs() else node(gid, catId).a("items").objs()).filter(::visible)
    private fun descendants(gid: Long, catId: Long?): List<JsonObject> =
        children(gid, catId).flatMap { listOf(it) + if (isCategory(it)) descendants(gid, it.l("id")) else emptyList() }
    fun node(gid: Long, id: Long) = nodes[id]?.takeIf { gadgetOf[id] == gid } ?: fail(404, "No item $id")
    private fun pages(n: Int, per: Int) = (n + per - 1) / per
    private fun stock(p: JsonObject) = p.l("stock")

    /** A category or product as the app's RealmTakeAwayItem; a category's items are its direct children, shallow. */
    fun itemView(n: JsonObject, deep: Boolean = true): JsonObject {
        val id = n.l("id")!!
        val v = n.deepCopy()
        listOf("stock", "available", "isDisabledInvoiceDiscount", "items").forEach { v.remove(it) }
        parentOf[id]?.let { pid ->
            var root = pid
            while (parentOf[root] != null) root = parentOf[root]!!
            v.put("parentId", pid).put("rootItem", nodes[root]!!.let { obj("id" to root, "type" to it.s("type"), "name" to it.s("name")) })
        }
        if (isCategory(n)) {
            val kids = n.a("items").objs().filter(::visible)
            v.put("totalPagesCount", pages(kids.size, PER_PAGE))
            if (deep) v.put("items", arr(kids.map { itemView(it, false) }))
        }
        return v
    }

    private fun discounted(p: JsonObject) = (p.f("initialPrice") ?: 0f) > (p.f("price") ?: 0f)

    private fun page(xs: List<JsonObject>, page: Int?, per: Int?): JsonObject {
        val pp = per?.takeIf { it > 0 } ?: PER_PAGE
        val p = page ?: 1
        val items = if (p < 1) emptyList() else xs.drop((p - 1) * pp).take(pp)
        return obj("items" to arr(items.map { itemView(it) }), "totalPagesCount" to pages(xs.size, pp))
    }

    /** A category's children (no category: the top level); scope "all": every level; load: "item"/"category" only; text: names containing it. */
    fun items(gid: Long, catId: Long?, page: Int?, per: Int?, scope: String?, load: String?, text: String?) =
        page((if (scope == "all") descendants(gid, null) else children(gid, catId))
            .filter { (load == null || it.s("type") == load) && (text == null || it.s("name")!!.contains(text.trim(), true)) }, page, per)

    fun neighbour(gid: Long, id: Long, dir: String, category: Boolean): JsonObject {
        val n = node(gid, id)
        val siblings = children(gid, parentOf[id]).filter { isCategory(it) == category }
        val i = siblings.indexOf(n) + if (dir == "next") 1 else -1
        return itemView(siblings.getOrNull(i) ?: fail(404, "No $dir ${if (category) "category" else "item"}"))
    }

    fun tabs(gid: Long): JsonObject {
        val ps = descendants(gid, null).filter { !isCategory(it) }
        return obj("newestItems" to arr(ps.filter { it.b("isNew") }.map { itemView(it) }),
            "hotItems" to arr(ps.filter { it.b("isHot") }.map { itemView(it) }),
            "discountedItems" to arr(ps.filter(::discounted).map { itemView(it) }))
    }

    // ---- cart ----
    private fun available(p: JsonObject) = visible(p) && !(p.has("available") && !p.b("available"))
    private fun cart(owner: String, gid: Long): JsonObject = carts.getOrPut("$owner|$gid") { obj("lines" to JsonArray()) }
    private fun linesOf(owner: String, gid: Long, pid: Long) = cart(owner, gid).a("lines").objs().filter { it.l("productId") == pid }
    private fun newLine(pid: Long, sizeId: Long?, q: Long) =
        obj("itemId" to nextId(), "productId" to pid, "sizeId" to sizeId, "quantity" to q, "subs" to JsonArray())

    /** Adds [q] of a product (first size when none is given; sub-products by id) to the owner's cart. */
    fun add(owner: String, gid: Long, pid: Long, size: Long?, q: Long, subs: Map<Long, Int>): JsonObject {
        val p = node(gid, pid)
        val name = p.s("name")
        if (isCategory(p) || !available(p)) fail(422, "$name is not available")
        val sizeId = size ?: p.a("sizes").objs().firstOrNull()?.l("id")
        val line = linesOf(owner, gid, pid).lastOrNull { it.l("sizeId") == sizeId }
        val min = p.l("minQuantity") ?: 1
        if ((line?.l("quantity") ?: 0) + q < min) fail(422, "The minimum quantity of $name is $min")
        stock(p)?.let { if (linesOf(owner, gid, pid).sumOf { l -> l.l("quantity")!! } + q > it) fail(422, if (it == 0L) "$name is sold out" else "Only $it of $name available") }
        val l = line ?: newLine(pid, sizeId, 0).also { cart(owner, gid).a("lines").add(it) }
        l.put("quantity", l.l("quantity")!! + q)
        subs.forEach { (s, sq) ->
            val sub = l.a("subs").objs().firstOrNull { it.l("subProductId") == s }
            if (sub != null) sub.put("quantity", sub.l("quantity")!! + sq)
            else l.a("subs").add(obj("itemId" to nextId(), "subProductId" to s, "quantity" to sq))
        }
        return addResponse(owner, gid)
    }

    /** Takes one off the product's last line; all its lines go when its quantity would fall under the minimum. */
    fun removeOne(owner: String, gid: Long, pid: Long): JsonObject {
        val p = node(gid, pid)
        val mine = linesOf(owner, gid, pid).ifEmpty { fail(404, "${p.s("name")} is not in the cart") }
        val lines = cart(owner, gid).a("lines")
        val last = mine.last()
        if (mine.sumOf { it.l("quantity")!! } - 1 < (p.l("minQuantity") ?: 1)) mine.forEach { lines.remove(it) }
        else if (last.l("quantity")!! <= 1) lines.remove(last) else last.put("quantity", last.l("quantity")!! - 1)
        return addResponse(owner, gid)
    }

    private fun addResponse(owner: String, gid: Long) = obj("cart" to cartView(owner, gid))

    fun removeLine(owner: String, gid: Long, type: String, itemId: Long) {
        val lines = cart(owner, gid).a("lines")
        if (type == "sub_products") {
            lines.objs().forEach { l -> l.a("subs").objs().firstOrNull { it.l("itemId") == itemId }?.let { l.a("subs").remove(it); return } }
        } else lines.objs().firstOrNull { it.l("itemId") == itemId }?.let { lines.remove(it); return }
        fail(404, "No cart item $itemId")
    }

    /** PUT cart: quantities by line id (lines not listed are kept, capped to stock), delivery, options, discount, custom fields, text. */
    fun update(owner: String, gid: Long, c: JsonObject) {
        val cart = cart(owner, gid)
        val lines = cart.a("lines")
        val q = c.o("quantities") ?: JsonObject()
        listOf("sizes", "products").forEach { k ->
            q.o(k)?.entrySet()?.forEach { (id, v) ->
                val line = lines.objs().firstOrNull { it.s("itemId") == id } ?: return@forEach
                val n = minOf(v.asLong, stock(nodes[line.l("productId")]!!) ?: Long.MAX_VALUE)
                if (n <= 0) lines.remove(line) else line.put("quantity", n)
            }
        }
        q.o("subProducts")?.entrySet()?.forEach { (id, v) ->
            lines.objs().forEach { l ->
                l.a("subs").objs().firstOrNull { it.s("itemId") == id }?.let { if (v.asInt <= 0) l.a("subs").remove(it) else it.put("quantity", v.asInt) }
            }
        }
        for (k in listOf("deliveryType", "deliveryLocation", "discountId", "fromUser", "options", "customFields"))
            if (c.has(k)) cart.add(k, c.get(k)) else cart.remove(k)
    }

    /** Fixes a line's name and prices as they are now (orders keep them). */
    private fun snapshot(line: JsonObject) {
        val p = nodes[line.l("productId")]!!
        val size = p.a("sizes").objs().firstOrNull { it.l("id") == line.l("sizeId") }
        val price = size?.f("price") ?: p.f("price") ?: 0f
        line.put("name", p.s("name")).put("price", price).put("initialPrice", size?.f("initialPrice") ?: p.f("initialPrice") ?: price)
        line.a("subs").objs().forEach { s ->
            val sp = p.a("subProducts").objs().first { it.l("id") == s.l("subProductId") }
            s.put("name", sp.s("name")).put("price", sp.f("price") ?: 0f)
        }
    }

    /** A cart or order line as the app's OrderItem (prices from the line's snapshot, else from the catalogue). */
    private fun orderItem(line: JsonObject, gid: Long): JsonObject {
        val l = line.deepCopy().also { if (!it.has("price")) snapshot(it) }
        val p = nodes[l.l("productId")]!!
        val size = p.a("sizes").objs().firstOrNull { it.l("id") == l.l("sizeId") }
        val ok = available(p)
        val product = obj("id" to p.l("id"), "addedWidgetId" to gid, "isQuantityNotLimited" to (stock(p) == null),
            "maxAvailableQuantity" to (stock(p) ?: Int.MAX_VALUE), "isDisabledInvoiceDiscount" to p.b("isDisabledInvoiceDiscount"), "deletedAt" to p.s("deletedAt"))
        return obj("itemId" to l.l("itemId"), "itemType" to if (size != null) "sizes" else "products", "name" to l.s("name") + (size?.let { " (${it.s("name")})" } ?: ""),
            "quantity" to l.l("quantity"), "price" to l.f("price"), "initialPrice" to l.f("initialPrice"), "available" to ok,
            "size" to size?.let { obj("id" to it.l("id"), "name" to it.s("name")) }, "product" to product,
            "subProducts" to arr(l.a("subs").objs().map {
                obj("itemId" to it.l("itemId"), "itemType" to "sub_products", "name" to it.s("name"), "quantity" to it.l("quantity"),
                    "price" to it.f("price"), "initialPrice" to it.f("price"), "available" to ok)
            }))
    }

    /** A cart or order as the app's TakeAwayOrder. */
    private fun orderOf(c: JsonObject, gid: Long, id: Long): JsonObject {
        val t = settings(gid)
        return obj("id" to id, "number" to id.takeIf { it > 0 }?.toString(), "createdAt" to c.l("createdAt"), "status" to (c.s("status") ?: "new"),
            "items" to arr(c.a("lines").objs().map { orderItem(it, gid) }), "widgets" to listOf(gid),
            "taxPercent" to (t.f("taxPercent") ?: 0f), "taxIsIncluded" to t.b("taxIsIncluded"), "taxTitle" to t.s("taxTitle"),
            "deliveryPrice" to if (c.s("deliveryType") == "delivery") t.f("deliveryPrice") ?: 0f else 0f,
            "total" to (c.f("total") ?: total(c, gid)))
    }

    fun cartView(owner: String, gid: Long) = orderOf(cart(owner, gid), gid, 0)

    /** The amount to pay, computed as TakeAwayProcessOrderFragment shows it (available lines only). */
    fun total(c: JsonObject, gid: Long, all: Boolean = false): Float {
        val s = settings(gid)
        val pct = gadget(gid).a("discounts").objs().firstOrNull { it.l("id") == c.l("discountId") }?.f("percent") ?: 0f
        var t = 0f
        c.a("lines").objs().map { orderItem(it, gid) }.filter { all || it.b("available") }.forEach { i ->
            var sum = i.f("price")!! * i.l("quantity")!!
            i.a("subProducts").objs().forEach { sum += it.f("price")!! * it.l("quantity")!! }
            t += if (i.o("product")!!.b("isDisabledInvoiceDiscount")) sum else sum * (1 - pct / 100)
        }
        val delivery = c.s("deliveryType") == "delivery"
        if (delivery) t += s.f("deliveryPrice") ?: 0f
        c.o("options")?.entrySet()?.forEach { (dd, opt) ->
            val d = s.a("takeAwayDropDowns").objs().firstOrNull { it.s("id") == dd } ?: return@forEach
            if (delivery || !d.b("isDeliveryRelated")) t += d.a("options").objs().firstOrNull { it.l("id") == opt.asLong }?.f("price") ?: 0f
        }
        if (!s.b("taxIsIncluded")) t += t * (s.f("taxPercent") ?: 0f) / 100
        return money(t)
    }

    // ---- orders ----
    /** Turns the user's cart of a gadget into an order (points: refused with 402 when the balance is short, else deducted). */
    fun placeOrder(user: JsonObject, gid: Long, payment: String) {
        val c = cart("u" + user.l("id"), gid)
        val lines = arr(c.a("lines").objs().filter { available(nodes[it.l("productId")]!!) }.map { it.deepCopy().also(::snapshot) })
        if (lines.size() == 0) fail(422, "The cart is empty")
        val order = c.deepCopy().put("lines", lines)
        val total = total(order, gid)
        if (payment == "points") {
            val pts = user.a("points").objs().let { ps -> ps.firstOrNull { it.l("gadgetId") == gid } ?: ps.firstOrNull { it.l("gadgetId") == 0L } }
            val have = pts?.l("available") ?: 0
            if (pts == null || have < total) fail(402, "Not enough points: $have available, ${"%.2f".format(Locale.US, total)} needed")
            pts.put("available", have - Math.ceil(total.toDouble()).toLong())
        }
        orders.add(order.put("id", nextId()).put("userId", user.l("id")).put("gadgetId", gid).put("status", "new")
            .put("createdAt", System.currentTimeMillis()).put("payment", payment).put("total", total))
        carts.remove("u${user.l("id")}|$gid")
    }

    fun orderView(o: JsonObject) = orderOf(o, o.l("gadgetId")!!, o.l("id")!!)

    /** The user's orders of the last 7 (week) or 30 (month) days, or all; newest first. */
    fun history(user: JsonObject?, period: String): JsonObject {
        val days = when (period) { "week" -> 7L; "month" -> 30L; "all" -> null; else -> fail(404, "No period $period") }
        val from = days?.let { System.currentTimeMillis() - it * DAY } ?: Long.MIN_VALUE
        return obj("orders" to arr(orders.filter { user != null && it.l("userId") == user.l("id") && it.l("createdAt")!! >= from }
            .sortedByDescending { it.l("createdAt") }.map { orderView(it) }))
    }

    /** Puts the order's still-available products back into its gadget's cart; answers that cart (items [] when none could be added). */
    fun reorder(user: JsonObject, orderId: Long): JsonObject {
        val o = orders.firstOrNull { it.l("id") == orderId && it.l("userId") == user.l("id") } ?: fail(404, "No order $orderId")
        val target = o.l("gadgetId")!!
        val owner = "u" + user.l("id")
        val added = o.a("lines").objs().count { l ->
            runCatching {
                add(owner, target, l.l("productId")!!, l.l("sizeId"), l.l("quantity")!!, l.a("subs").objs().associate { it.l("subProductId")!! to it.l("quantity")!!.toInt() })
            }.isSuccess
        }
        return (if (added > 0) cartView(owner, target) else orderOf(obj("lines" to JsonArray()), target, 0)).put("id", orderId).put("number", orderId.toString())
    }

    // ---- users ----
    fun userByToken(token: String?) = token?.let { t -> users.firstOrNull { it.s("token") == t } }

    fun userView(u: JsonObject) = u.deepCopy().apply { listOf("password", "smsCode", "passwordResetAt", "countryId", "customFields").forEach { remove(it) } }

    /** Binds a session to the user; a session's anonymous cart that holds products replaces the user's cart of that gadget. */
    fun bind(sid: String, user: JsonObject) {
        sessions[sid] = user.s("token")
        carts.keys.filter { it.startsWith("s$sid|") }.forEach { k ->
            val from = carts.remove(k)!!
            if (from.a("lines").size() > 0) carts["u" + user.l("id") + "|" + k.substringAfter('|')] = from
        }
    }

    fun update(u: JsonObject, e: JsonObject): JsonObject {
        for (k in listOf("email", "firstName", "lastName", "login", "contactEmail", "zip", "city", "address", "phone")) e.s(k)?.let { u.put(k, it) }
        e.s("birthdate")?.let { u.put("birthdateStr", it) }
        e.s("female")?.let { u.put("isFemale", it.toBoolean()) }
        e.l("countryId")?.let { cid -> u.put("countryId", cid).put("countryName", countries.objs().firstOrNull { it.l("id") == cid }?.s("title")) }
        e.o("customFields")?.let { u.put("customFields", it) }
        e.s("profileImage")?.let { u.put("avatar", "avatar-${u.l("id")}.jpg") }
        return u
    }

    /** Refuses a taken e-mail; asks SMS confirmation when the user's country (or phone code) is marked for it. */
    fun signUp(e: JsonObject): JsonObject {
        val email = e.s("email")?.trim()?.takeIf { it.isNotEmpty() }
        if (email != null && users.any { it.s("email").equals(email, true) }) fail(409, "The e-mail $email is already taken")
        val u = update(obj("id" to nextId(), "token" to UUID.randomUUID().toString(), "password" to e.s("password"), "points" to JsonArray()), e)
        val phone = u.s("phone") ?: ""
        val sms = countries.objs().any { it.b("smsConfirmation") && (it.l("id") == u.l("countryId") || phone.isNotEmpty() && phone.startsWith(it.s("phoneCode")!!)) }
        u.put("isSmsConfirmation", sms)
        if (sms) newSmsCode(u)
        users.add(u)
        return u
    }

    fun newSmsCode(u: JsonObject) {
        lastSmsCode = (1000 + Random().nextInt(9000)).toString()
        u.put("smsCode", lastSmsCode)
    }

    fun confirmSms(u: JsonObject, code: String?) {
        if (code?.trim() != u.s("smsCode")) fail(422, "Wrong SMS code")
        u.put("isSmsConfirmation", false).remove("smsCode")
    }

    fun login(login: String?, password: String?) = users.firstOrNull {
        (it.s("email").equals(login?.trim(), true) || it.s("login") == login) && it.s("password") == password
    } ?: fail(403, "Wrong e-mail or password")

    fun restorePassword(email: String?) {
        val u = users.firstOrNull { it.s("email").equals(email?.trim(), true) } ?: fail(404, "No user with the e-mail $email")
        u.put("passwordResetAt", System.currentTimeMillis())
    }

    // ---- delivery locations and forms ----
    fun locationsOf(u: JsonObject?) = obj("locations" to arr(locations.filter { u != null && it.l("userId") == u.l("id") }.map { locationView(it) }))
    private fun locationView(l: JsonObject) = l.deepCopy().apply { remove("userId") }

    fun saveLocation(u: JsonObject, body: JsonObject): JsonObject {
        val l = obj("id" to nextId(), "userId" to u.l("id")).also { locations.add(it) }
        body.entrySet().filter { it.key != "id" && it.key != "userId" }.forEach { (k, v) -> l.add(k, v) }
        return locationView(l)
    }

    fun sendForm(gid: Long, fields: Map<String, String>) {
        formResults.add(gid to fields)
    }

    companion object {
        const val DAY = 86_400_000L
        const val PER_PAGE = 10
    }
}
