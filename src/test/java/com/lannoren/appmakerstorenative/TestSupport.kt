/*
 * Keeps a single BackendServer for the JVM, shared across test classes, and provides a wait that
 * repeatedly pumps Robolectric's main looper until a condition holds.
 */
package com.lannoren.appmakerstorenative

import android.os.Looper
import backendstub.BackendServer
import org.robolectric.Shadows.shadowOf

/** Shared by every area's tests: the backend stand-in and waiting for background answers. */
object TestSupport {
    /**
     * Lives as long as the object does, so later test classes see the server an earlier one
     * started.
     */
    private var server: BackendServer? = null

    /** The backend stand-in (started once), with the app's endpoint pointed at it. Call before the app is created. */
    fun backend(): BackendServer = (server ?: newBackend()).also { System.setProperty("api.endpoint", it.url) }

    /** A fresh backend (seed state); later apps use it. */
    fun newBackend(): BackendServer {
        // The old server is stopped first, so only one is running at a time.
        server?.stop()
        return BackendServer.start().also {
            server = it
            // The endpoint is set here too, so newBackend() alone is enough before creating the
            // app.
            System.setProperty("api.endpoint", it.url)
        }
    }

    /** Idles the main looper until [condition] holds; fails after 10 s. */
    fun waitFor(condition: () -> Boolean) {
        // Deadline 10 000 ms from now; the condition is still checked on every pass until it is
        // passed.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs posted main-thread work, so callbacks from background requests are delivered
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within 10 s")
            // Sleeps 20 ms between passes so background threads can answer.
            Thread.sleep(20)
        }
    }
}
