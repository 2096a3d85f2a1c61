/*
 * Holds fixed answers to two app-wide questions, both false, as Kotlin objects that Java callers
 * reach through static methods.
 */
package com.lannoren.appmakerstorenative.utils

object CustomAppVerifier {
    // This build is not the WeGou custom app.
    @JvmStatic fun isWeGou(): Boolean = false
}

// App-wide content settings; points are kept per take-away gadget (not shared) in this app.
object AppContentSettings {
    val isSharedTAPoints: Boolean = false

    @JvmStatic fun getInstance(): AppContentSettings = this
}
