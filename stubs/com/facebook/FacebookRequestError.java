// Stand-in for com.facebook.FacebookRequestError (the "me" request's error when there is no access token).
package com.facebook;

/**
 * Empty, unlike the SDK's, which carries error codes and messages.
 */
public class FacebookRequestError {
}
