// Stand-in for com.facebook.GraphRequest: the "me" request answers with FacebookSdk's local profile, on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback { void onCompleted(JSONObject object, GraphResponse response); }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) { this.callback = callback; }

    public static GraphRequest newMeRequest(GraphJSONObjectCallback callback) { return new GraphRequest(callback); }

    public void executeAsync() {
        final JSONObject me = FacebookSdk.getProfile();
        final GraphResponse response = new GraphResponse(me == null ? new FacebookRequestError() : null);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, response));
    }
}
