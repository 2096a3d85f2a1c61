// Backend stand-in: small JSON helpers over Gson's tree (JsonObject/JsonArray).
package backendstub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

val gson = Gson()

class ApiError(val status: Int, message: String) : Exception(message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

private fun JsonObject.v(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
fun JsonObject.s(k: String): String? = v(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.l(k: String): Long? = v(k)?.asLong
fun JsonObject.f(k: String): Float? = v(k)?.asFloat
fun JsonObject.b(k: String): Boolean = v(k)?.asBoolean ?: false
fun JsonObject.o(k: String): JsonObject? = v(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.a(k: String): JsonArray = v(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
fun JsonArray.objs(): List<JsonObject> = map { it.asJsonObject }
fun JsonObject.put(k: String, value: Any?): JsonObject = apply { add(k, value as? JsonElement ?: gson.toJsonTree(value)) }

fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> if (v != null) put(k, v) } }
fun arr(items: Iterable<Any?>) = JsonArray().apply { items.forEach { add(it as? JsonElement ?: gson.toJsonTree(it)) } }
fun money(x: Float) = Math.round(x * 100) / 100f
