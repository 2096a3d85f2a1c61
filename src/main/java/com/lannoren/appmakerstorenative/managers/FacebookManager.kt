/*
 * Wraps Facebook SDK calls that rely on the SDK's current token and profile.
 */
package com.lannoren.appmakerstorenative.managers

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.Profile

/** The signed-in Facebook user's profile ("me") and picture. */
object FacebookManager {
    private const val PICTURE_SIZE = 200

    @JvmStatic
    fun getUserInfo(callback: GraphRequest.GraphJSONObjectCallback) {
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback).executeAsync()
    }

    @JvmStatic
    fun getUserPictureURL(): String? = Profile.getCurrentProfile()?.getProfilePictureUri(PICTURE_SIZE, PICTURE_SIZE)?.toString()
}
