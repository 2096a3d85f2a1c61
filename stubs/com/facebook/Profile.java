// Stand-in for com.facebook.Profile: the local profile of AccessToken; its picture is the one URL in the profile's picture.data.url.
package com.facebook;

import android.net.Uri;
import org.json.JSONObject;

public final class Profile {
    private final JSONObject me;

    private Profile(JSONObject me) { this.me = me; }

    public static Profile getCurrentProfile() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : new Profile(token.me);
    }

    /**
     * Ignores width and height, unlike the SDK's sized picture URL.
     */
    public Uri getProfilePictureUri(int width, int height) {
        JSONObject picture = me.optJSONObject("picture");
        JSONObject data = picture == null ? null : picture.optJSONObject("data");
        return data == null || !data.has("url") ? null : Uri.parse(data.optString("url"));
    }
}
