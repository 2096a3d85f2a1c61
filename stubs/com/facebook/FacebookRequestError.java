// Stand-in for com.facebook.FacebookRequestError (the "me" request's error when Facebook is not initialized).
package com.facebook;

public class FacebookRequestError {
}
