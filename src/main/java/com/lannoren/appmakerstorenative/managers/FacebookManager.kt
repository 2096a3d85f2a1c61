package com.lannoren.appmakerstorenative.managers

import com.facebook.FacebookSdk
import com.facebook.GraphRequest

/** The signed-in Facebook user's profile ("me") and picture. */
object FacebookManager {
    @JvmStatic
    fun getUserInfo(callback: GraphRequest.GraphJSONObjectCallback) = GraphRequest.newMeRequest(callback).executeAsync()

    @JvmStatic
    fun getUserPictureURL(): String? = FacebookSdk.getProfile()?.optJSONObject("picture")?.optJSONObject("data")?.optString("url")
}
