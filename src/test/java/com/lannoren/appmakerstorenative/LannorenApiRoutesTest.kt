/*
 * Invokes every LannorenApi method through the app's Retrofit API against a local JDK HttpServer.
 * The request method and raw path that the server records must equal the method's
 * GET/POST/PUT/DELETE annotation, with each {name} placeholder replaced by the argument bound to
 * it. Arguments come from sample(), and the answer body is chosen by return type so Retrofit can
 * parse it. The api.endpoint property is pointed at the server only for this test and restored in
 * finally.
 */
package com.lannoren.appmakerstorenative

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit.http.DELETE
import retrofit.http.GET
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path
import retrofit.mime.MultipartTypedOutput
import retrofit.mime.TypedString
import java.net.InetSocketAddress

/** Every LannorenApi method goes through the app's Retrofit API with the HTTP method and path it declares. */
@RunWith(RobolectricTestRunner::class)
class LannorenApiRoutesTest {
    /**
     * Builds one argument per parameter type; any other type is made by Gson from an empty JSON
     * object, so all of its fields keep their defaults.
     */
    private fun sample(type: Class<*>): Any = when (type) {
        java.lang.Long.TYPE, java.lang.Long::class.java -> 7L
        Integer.TYPE, Integer::class.java -> 3
        String::class.java -> "s"
        Map::class.java -> mapOf("k" to "v")
        JsonObject::class.java -> JsonObject()
        MultipartTypedOutput::class.java -> MultipartTypedOutput().apply { addPart("p", TypedString("v")) }
        else -> Gson().fromJson("{}", type)
    }

    @Test
    fun everyMethodIsAcceptedByRetrofit() {
        val sent = mutableListOf<String>()
        var answer = "{}"
        // Port 0 lets the OS pick a free port; the real one is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.requestBody.readBytes()
            // Records "METHOD /path" for each request; rawPath keeps the path exactly as it was
            // sent.
            sent.add(ex.requestMethod + " " + ex.requestURI.rawPath)
            val bytes = answer.toByteArray()
            // The length is given up front, matching the fixed body written next.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The previous endpoint is saved so it can be restored afterwards; other tests read the
        // same property.
        val previous = System.getProperty("api.endpoint")
        try {
            System.setProperty("api.endpoint", "http://127.0.0.1:${server.address.port}")
            val api = AMSApplication.get(RuntimeEnvironment.getApplication()).apiComponent.api
            val methods = LannorenApi::class.java.methods
            // Pins the method count at 85, which is checked again against the number of requests
            // at the end.
            assertEquals(85, methods.size)
            for (m in methods) {
                // single() fails the test if a method has no HTTP annotation or more than one.
                val route = m.annotations.mapNotNull {
                    when (it) { is GET -> "GET " + it.value; is POST -> "POST " + it.value; is PUT -> "PUT " + it.value; is DELETE -> "DELETE " + it.value; else -> null }
                }.single()
                val args = m.parameterTypes.map { sample(it) }.toTypedArray()
                var expected = route
                // Fills the expected path from @Path parameters: a {x} placeholder bound to a Long
                // becomes "7", one bound to a String becomes "s".
                m.parameterAnnotations.forEachIndexed { i, a -> a.filterIsInstance<Path>().forEach { expected = expected.replace("{${it.value}}", args[i].toString()) } }
                // Methods returning a collection get "[]" so Gson can parse an array; all others
                // get "{}".
                answer = if (Collection::class.java.isAssignableFrom(m.returnType)) "[]" else "{}"
                m.invoke(api, *args)
                // The method name is the failure message, so a mismatch points at the method that
                // caused it.
                assertEquals(m.name, expected, sent.last())
            }
            // Exactly one request per method; an extra or missing call changes this count.
            assertEquals(85, sent.size)
        } finally {
            server.stop(0)
            if (previous == null) System.clearProperty("api.endpoint") else System.setProperty("api.endpoint", previous)
        }
    }
}
