package com.lannoren.appmakerstorenative

import android.os.Looper
import backendstub.BackendServer
import org.robolectric.Shadows.shadowOf

/** Shared by every area's tests: the backend stand-in and waiting for background answers. */
object TestSupport {
    private var server: BackendServer? = null

    /** The backend stand-in (started once), with the app's endpoint pointed at it. Call before the app is created. */
    @JvmStatic fun backend(): BackendServer = (server ?: newBackend()).also { System.setProperty("api.endpoint", it.url) }

    /** A fresh backend (seed state); later apps use it. */
    @JvmStatic fun newBackend(): BackendServer {
        server?.stop()
        return BackendServer.start().also {
            server = it
            System.setProperty("api.endpoint", it.url)
        }
    }

    /** Idles the main looper until [condition] holds; fails after [timeoutMs]. */
    @JvmStatic @JvmOverloads fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
