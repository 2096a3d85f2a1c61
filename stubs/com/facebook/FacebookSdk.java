// Stand-in for the Facebook SDK (com.facebook): initialized only when given a local profile (the "me" JSON).
package com.facebook;

import org.json.JSONObject;

public final class FacebookSdk {
    private static JSONObject profile;

    public static boolean isInitialized() { return profile != null; }

    public static JSONObject getProfile() { return profile; }

    public static void setProfile(JSONObject me) { profile = me; }
}
