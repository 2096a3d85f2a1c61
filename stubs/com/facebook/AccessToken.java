// Stand-in for com.facebook.AccessToken: a current token exists only when the device is given a local profile, the "me" JSON in the setting facebook.profile.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    final JSONObject me;

    private AccessToken(JSONObject me) { this.me = me; }

    /**
     * Built from facebook.profile, unlike the SDK's token saved at login.
     */
    public static AccessToken getCurrentAccessToken() {
        String profile = System.getProperty("facebook.profile");
        if (profile == null) return null;
        try {
            return new AccessToken(new JSONObject(profile));
        } catch (JSONException e) {
            throw new IllegalStateException("facebook.profile is not JSON", e);
        }
    }
}
