// Stand-in for the Facebook SDK (com.facebook): initialized only when given a local profile, the "me" JSON in the setting facebook.profile.
package com.facebook

import org.json.JSONObject

object FacebookSdk {
    @JvmStatic fun isInitialized() = getProfile() != null

    @JvmStatic fun getProfile(): JSONObject? = System.getProperty("facebook.profile")?.let { JSONObject(it) }
}
