// Stand-in for the Facebook SDK (com.facebook): initialized only when given a local profile, the "me" JSON in the setting facebook.profile.
package com.facebook

object FacebookSdk {
    /**
     * True only with a profile, unlike the SDK's initialization check.
     */
    @JvmStatic fun isInitialized() = AccessToken.getCurrentAccessToken() != null
}
