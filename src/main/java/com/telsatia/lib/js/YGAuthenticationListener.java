package com.telsatia.lib.js;

/**
 * Receives the outcome of a sign-in.
 */
public interface YGAuthenticationListener {

	void loginSucceeded(String token);

	void loginFailed(int errorCode, String errorMsg);
}
