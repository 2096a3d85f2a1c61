// Stand-in for com.facebook.GraphRequest: the "me" request answers with the access token's local profile, on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback { void onCompleted(JSONObject object, GraphResponse response); }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) { return new GraphRequest(accessToken, callback); }

    /**
     * Posts the local profile with no network call, unlike the SDK, which queries the Graph API.
     */
    public void executeAsync() {
        final JSONObject me = accessToken == null ? null : accessToken.me;
        final GraphResponse response = new GraphResponse(me == null ? new FacebookRequestError() : null);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, response));
    }
}
