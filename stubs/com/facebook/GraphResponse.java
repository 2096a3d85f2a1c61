// Stand-in for com.facebook.GraphResponse.
package com.facebook;

/**
 * Holds only the error, unlike the SDK's, which also gives the response JSON.
 */
public class GraphResponse {
    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) { this.error = error; }

    public FacebookRequestError getError() { return error; }
}
